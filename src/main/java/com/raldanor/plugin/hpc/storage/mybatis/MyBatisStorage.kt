/*
 * Keeps the plug-in's rules, clusters, applications, templates, SSM command records and jobs in
 * the portal database; structured fields are stored as Gson JSON text and rebuilt from rows read
 * as column maps. Each operation opens its own session and commits it when its block returns, so
 * each call is a transaction of its own. State changes of clusters and applications are
 * conditional updates that also record, in a table of transitions, when the entity entered its
 * state; the TTL and timing code reads these times back. init must succeed before any other call,
 * since it creates the session factory.
 */
package com.raldanor.plugin.hpc.storage.mybatis

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.raldanor.common.utils.log.Log
import com.raldanor.plugin.hpc.common.CurrentTime
import com.raldanor.plugin.hpc.common.api.Storage
import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ApplicationState
import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.common.model.ClusterRuleData
import com.raldanor.plugin.hpc.common.model.ClusterState
import com.raldanor.plugin.hpc.common.model.Entity
import com.raldanor.plugin.hpc.common.model.EntityNotFoundException
import com.raldanor.plugin.hpc.common.model.JobFilter
import com.raldanor.plugin.hpc.common.model.JobInfo
import com.raldanor.plugin.hpc.common.model.JobInputData
import com.raldanor.plugin.hpc.common.model.SpoolerData
import com.raldanor.plugin.hpc.common.model.SsmCommandData
import com.raldanor.plugin.hpc.common.model.TemplateData
import com.raldanor.plugin.hpc.common.remoteuser.RemoteUserMapper
import java.io.InputStreamReader
import java.sql.DriverManager
import org.apache.ibatis.builder.xml.XMLMapperBuilder
import org.apache.ibatis.datasource.pooled.PooledDataSource
import org.apache.ibatis.jdbc.ScriptRunner
import org.apache.ibatis.mapping.Environment
import org.apache.ibatis.session.Configuration
import org.apache.ibatis.session.SqlSession
import org.apache.ibatis.session.SqlSessionFactory
import org.apache.ibatis.session.SqlSessionFactoryBuilder
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory
import org.apache.ibatis.type.ClobTypeHandler
import org.apache.ibatis.type.JdbcType

/**
 * The plug-in's [Storage] on the portal database, through the statements of HpcMapper.xml; init creates the
 * tables of schema.sql when they are absent.
 */
object MyBatisStorage : Storage {

    /**
     * Gson holds no per-call state, so one instance serves every conversion.
     */
    private val gson = Gson()
    /**
     * The Type of Map<String, String>, needed because generic types are erased and a plain class
     * would not say the values are strings.
     */
    private val stringMap = object : TypeToken<Map<String, String>>() {}.type
    /**
     * Set by init; any call before a successful init throws UninitializedPropertyAccessException.
     */
    private lateinit var factory: SqlSessionFactory
    /**
     * The url, user, password and driver of the last successful init; null until then.
     */
    private var settings: List<String?>? = null

    /**
     * Connects to the database (again only when the settings differ from the last ones) and creates the tables if absent.
     * A blank driver is the one DriverManager has for the url; blank user name and password are none.
     */
    @Synchronized
    fun init(log: Log, url: String, user: String?, password: String?, driver: String?) {
        // Same four values, nulls included, means nothing to do: the existing pool is kept.
        if (settings == listOf(url, user, password, driver)) return
        (settings?.let { factory.configuration.environment.dataSource as PooledDataSource })?.forceCloseAll()
        val dataSource = PooledDataSource(driver?.takeIf { it.isNotBlank() } ?: DriverManager.getDriver(url).javaClass.name,
            url, user?.takeIf { it.isNotBlank() }, password?.takeIf { it.isNotBlank() })
        // JDBC transactions: commit and rollback are those of the connection, driven by session
        // below.
        val configuration = Configuration(Environment("hpc", JdbcTransactionFactory(), dataSource))
        // the CLOB columns of rows read as maps are strings
        configuration.typeHandlerRegistry.register(Any::class.java, JdbcType.CLOB, ClobTypeHandler())
        // The mapper XML is read from the class path next to this class; a missing resource fails
        // here through resource.
        resource("HpcMapper.xml").use { XMLMapperBuilder(it, configuration, "HpcMapper.xml", configuration.sqlFragments).parse() }
        factory = SqlSessionFactoryBuilder().build(configuration)
        // Only HPC_CLUSTER is looked for: when it exists, schema.sql is not run and the script's
        // other tables are taken as present.
        dataSource.connection.use { connection ->
            if (!connection.metaData.getTables(null, null, "HPC_CLUSTER", null).use { it.next() }) {
                log.info("Creating the HPC plug-in tables in $url")
                // A null log writer keeps the script's statements out of the output; stopping on
                // error makes the first failing statement throw, so settings stays as it was and
                // the next init tries again.
                ScriptRunner(connection).apply { setLogWriter(null); setStopOnError(true) }
                    .runScript(InputStreamReader(resource("schema.sql"), Charsets.UTF_8))
            }
        }
        // Recorded last, only once the factory and the tables are in place.
        settings = listOf(url, user, password, driver)
    }

    /**
     * requireNotNull throws IllegalArgumentException naming the resource.
     */
    private fun resource(name: String) = requireNotNull(javaClass.getResourceAsStream(name)) { "$name not found" }

    /**
     * commit runs only when the block returns; if it throws, the session is closed without commit
     * and the exception goes to the caller.
     */
    private fun <T> session(block: SqlSession.() -> T): T = factory.openSession().use { it.block().also { _ -> it.commit() } }

    private fun SqlSession.rows(statement: String, vararg parameters: Pair<String, Any?>): List<Map<String, Any?>> =
        selectList(statement, mapOf(*parameters))

    /**
     * More than one row is not an error: the first one wins.
     */
    private fun <T> found(entity: String, id: String, rows: List<T>): T = rows.firstOrNull() ?: throw EntityNotFoundException(entity, id)

    /**
     * A null or non-string column fails the cast, so it is used only for columns that must be set.
     */
    private fun Map<String, Any?>.s(column: String) = get(column) as String

    /**
     * One column of one row, found by id, in a session of its own.
     */
    private fun set(table: String, id: String, column: String, value: String) =
        session { update("hpc.setColumn", mapOf("table" to table, "id" to id, "column" to column, "value" to value)); Unit }

    /**
     * Moves the cluster or application to the state if it is in one of from (any if null), and records when it entered
     * the state if it was in another one. True if the row was updated.
     */
    private fun setState(entity: Entity, id: String, state: String, from: List<Any>?, jobId: String? = null): Boolean = session {
        val table = if (entity == Entity.CLUSTER) "HPC_CLUSTER" else "HPC_APPLICATION"
        val before = selectOne<String>("hpc.selectState", mapOf("table" to table, "id" to id))
        // An empty from never matches, so no update and false; a null from matches any state. The
        // jobId goes with the state in the same update.
        val updated = from?.isEmpty() != true && update("hpc.updateState",
            mapOf("table" to table, "id" to id, "state" to state, "from" to from?.map { it.toString() }, "jobId" to jobId)) > 0
        // A move to the same state keeps the original entry time: an application refreshed as
        // SUBMITTED twice is still timed from its first entry.
        if (updated && before != state) transition(entity, id, state)
        updated
    }

    /**
     * One time per entity and state: the old entry for that state is deleted before the new one is
     * inserted, so an application back in PENDING after VALIDATING is timed from its return.
     */
    private fun SqlSession.transition(entity: Entity, id: String, state: String) {
        val key = mapOf("entity" to entity.name, "entityId" to id, "state" to state)
        delete("hpc.deleteTransitions", key)
        insert("hpc.insertTransition", key + ("entered" to CurrentTime.millis()))
    }

    /**
     * 0 when no time is recorded; the application manager then treats the TTL as expired.
     */
    private fun transitionTime(entity: Entity, id: String, state: String): Long = session {
        selectOne<Long>("hpc.selectTransition", mapOf("entity" to entity.name, "entityId" to id, "state" to state))
    } ?: 0

    /**
     * The row, its transition times and, for an application, its jobs go in one session.
     */
    private fun delete(entity: Entity, table: String, id: String) = session {
        delete("hpc.deleteById", mapOf("table" to table, "id" to id))
        delete("hpc.deleteTransitions", mapOf("entity" to entity.name, "entityId" to id))
        if (entity == Entity.APPLICATION) delete("hpc.deleteJobs", mapOf("applicationId" to id))
    }

    //
    // Rules
    //
    override fun addRule(rule: ClusterRuleData) = session {
        // Delete then insert in one session makes addRule replace a rule with the same id.
        delete("hpc.deleteById", mapOf("table" to "HPC_RULE", "id" to rule.id))
        insert("hpc.insertRule", mapOf("id" to rule.id, "label" to rule.label, "type" to rule.type, "acl" to gson.toJson(rule.acl),
            "options" to rule.options))
        Unit
    }

    override fun findRule(ruleId: String): ClusterRuleData = found("Rule", ruleId, rules(ruleId))

    override fun listRules(): List<ClusterRuleData> = rules(null)

    private fun rules(id: String?) = session { rows("hpc.selectRules", "id" to id) }.map {
        ClusterRuleData(it.s("ID"), it.s("LABEL"), it.s("TYPE"), gson.fromJson(it.s("ACL"), AclData::class.java), it.s("OPTIONS"))
    }

    override fun removeAllRules() = session { delete("hpc.deleteRules"); Unit }

    //
    // Clusters
    //
    override fun addCluster(cluster: ClusterData) = session {
        insert("hpc.insertCluster", mapOf("id" to cluster.id, "label" to cluster.label, "state" to cluster.state.name,
            "backendName" to cluster.backendName, "scheduler" to cluster.scheduler, "queues" to gson.toJson(cluster.queues),
            "acl" to gson.toJson(cluster.acl), "remoteUserMapper" to cluster.remoteUserMapper.toJsonString(), "options" to cluster.options))
        // The initial state gets its entry time in the same session as the row.
        transition(Entity.CLUSTER, cluster.id, cluster.state.name)
    }

    override fun findCluster(clusterId: String): ClusterData = found("Cluster", clusterId, clusters(clusterId))

    override fun listClusters(): List<ClusterData> = clusters(null)

    private fun clusters(id: String?) = session { rows("hpc.selectClusters", "id" to id) }.map {
        ClusterData(it.s("ID"), it.s("LABEL"), ClusterState.valueOf(it.s("STATE")), it.s("BACKEND_NAME"), it.s("SCHEDULER"),
            gson.fromJson(it.s("QUEUES"), Array<String>::class.java).toList(), gson.fromJson(it.s("ACL"), AclData::class.java),
            RemoteUserMapper.readFromString(it.s("REMOTE_USER_MAPPER")), it.s("OPTIONS"))
    }

    override fun getClusterTransitionTimeTo(clusterId: String, state: ClusterState): Long =
        transitionTime(Entity.CLUSTER, clusterId, state.name)

    override fun deleteCluster(clusterId: String) = delete(Entity.CLUSTER, "HPC_CLUSTER", clusterId)

    /**
     * Options and state are written in two sessions, not one transaction; the state is set
     * whatever it was before.
     */
    override fun updateCluster(clusterId: String, state: ClusterState, options: String?) {
        if (options != null) set("HPC_CLUSTER", clusterId, "OPTIONS", options)
        setState(Entity.CLUSTER, clusterId, state.name, null)
    }

    override fun updateClusterQueues(clusterId: String, queues: List<String>) = set("HPC_CLUSTER", clusterId, "QUEUES", gson.toJson(queues))

    override fun updateClusterAcl(clusterId: String, acl: AclData) = set("HPC_CLUSTER", clusterId, "ACL", gson.toJson(acl))

    override fun renameCluster(clusterId: String, clusterLabel: String) = set("HPC_CLUSTER", clusterId, "LABEL", clusterLabel)

    //
    // Applications
    //
    override fun addApplication(application: ApplicationData) = session {
        with(application) {
            // The job id is stored only once the application has a submitted job.
            insert("hpc.insertApplication", mapOf("id" to id, "state" to state.name, "backendOperation" to backendOperation,
                "jobId" to if (jobSubmitted()) jobId() else null, "clusterId" to clusterId, "owner" to owner, "remoteUser" to remoteUser,
                "spoolerUri" to spooler.uri, "spooler" to gson.toJson(spooler), "environment" to gson.toJson(environment),
                "jobInput" to gson.toJson(jobInput)))
        }
        transition(Entity.APPLICATION, application.id, application.state.name)
    }

    override fun listApplications(): List<ApplicationData> = applications()

    override fun spoolerApplications(spoolerUri: String): List<ApplicationData> = applications("spoolerUri" to spoolerUri)

    override fun findApplication(applicationId: String): ApplicationData = found("Application", applicationId, applications("id" to applicationId))

    /**
     * BACKEND_OPERATION and JOB_ID may be null; the job id is set on the object only when the
     * column has one.
     */
    private fun applications(vararg filter: Pair<String, String>) = session { rows("hpc.selectApplications", *filter) }.map {
        ApplicationData(ApplicationState.valueOf(it.s("STATE")), it["BACKEND_OPERATION"] as String?, it.s("ID"), it.s("CLUSTER_ID"),
            it.s("OWNER"), gson.fromJson(it.s("SPOOLER"), SpoolerData::class.java), gson.fromJson(it.s("ENVIRONMENT"), stringMap),
            gson.fromJson(it.s("JOB_INPUT"), JobInputData::class.java), it.s("REMOTE_USER")
        ).apply { (it["JOB_ID"] as String?)?.let { jobId -> jobId(jobId) } }
    }

    override fun updateJobIdAndState(application: ApplicationData, jobId: String, state: ApplicationState, from: List<ApplicationState>?): Boolean =
        setState(Entity.APPLICATION, application.id, state.name, from, jobId).also {
            // The object in memory changes only when the row did, so it never shows a state the
            // database refused.
            if (it) application.apply { this.state = state; jobId(jobId) }
        }

    override fun getApplicationTransitionTimeTo(applicationId: String, state: ApplicationState): Long =
        transitionTime(Entity.APPLICATION, applicationId, state.name)

    override fun deleteApplication(applicationId: String) = delete(Entity.APPLICATION, "HPC_APPLICATION", applicationId)

    override fun updateApplicationState(applicationId: String, state: ApplicationState, from: List<ApplicationState>?): Boolean =
        setState(Entity.APPLICATION, applicationId, state.name, from)

    override fun updateApplicationState(application: ApplicationData, state: ApplicationState, from: List<ApplicationState>?): Boolean =
        updateApplicationState(application.id, state, from).also { if (it) application.state = state }

    /**
     * Unconditional: the column is written first, then the object follows.
     */
    override fun updateApplicationBackendOperation(application: ApplicationData, backendOperation: String) {
        set("HPC_APPLICATION", application.id, "BACKEND_OPERATION", backendOperation)
        application.backendOperation = backendOperation
    }

    //
    // Templates
    //
    override fun addTemplate(template: TemplateData) = session {
        // Same replace-by-id as addRule.
        delete("hpc.deleteById", mapOf("table" to "HPC_TEMPLATE", "id" to template.id))
        insert("hpc.insertTemplate", mapOf("id" to template.id, "name" to template.name, "options" to gson.toJson(template.options)))
        Unit
    }

    override fun listTemplates(): List<TemplateData> = templates(null)

    override fun findTemplate(templateId: String): TemplateData = found("Template", templateId, templates(templateId))

    private fun templates(id: String?) = session { rows("hpc.selectTemplates", "id" to id) }.map {
        TemplateData(it.s("ID"), it.s("NAME"), gson.fromJson(it.s("OPTIONS"), stringMap))
    }

    override fun deleteTemplate(templateId: String) = session { delete("hpc.deleteById", mapOf("table" to "HPC_TEMPLATE", "id" to templateId)); Unit }

    override fun renameTemplate(templateId: String, templateName: String) = set("HPC_TEMPLATE", templateId, "NAME", templateName)

    //
    // SSM command log
    //
    private fun ssmKey(entity: Entity, entityId: String, operation: String) =
        mapOf("entity" to entity.name, "entityId" to entityId, "operation" to operation)

    override fun addSsmCommandLog(ssmCommandData: SsmCommandData) = session {
        with(ssmCommandData) {
            // One record per entity, entity id and operation: a new command replaces the previous
            // record.
            delete("hpc.deleteSsmCommand", ssmKey(entity, entityId, operation))
            insert("hpc.insertSsmCommand", ssmKey(entity, entityId, operation) + mapOf("clusterId" to clusterId, "commandId" to commandId,
                "command" to command, "s3Fallback" to s3Fallback, "outcome" to outcome.name, "message" to message))
        }
        Unit
    }

    /**
     * Updates nothing when no record matches the key.
     */
    override fun updateSsmCommandOutcome(entity: Entity, entityId: String, operation: String, outcome: SsmCommandData.SsmOutcome, message: String) =
        session { update("hpc.updateSsmCommand", ssmKey(entity, entityId, operation) + mapOf("outcome" to outcome.name, "message" to message)); Unit }

    override fun loadSsmCommandLog(entity: Entity, entityId: String, operation: String): SsmCommandData? =
        ssmCommands(ssmKey(entity, entityId, operation)).firstOrNull()

    override fun listRunningSsmCommands(clusterId: String): List<SsmCommandData> =
        ssmCommands(mapOf("clusterId" to clusterId, "outcome" to SsmCommandData.SsmOutcome.RUNNING.name))

    private fun ssmCommands(filter: Map<String, String>) = session { selectList<Map<String, Any?>>("hpc.selectSsmCommands", filter) }.map {
        SsmCommandData(Entity.valueOf(it.s("ENTITY")), it.s("ENTITY_ID"), it.s("OPERATION"), it.s("CLUSTER_ID"), it.s("COMMAND_ID"),
            it.s("COMMAND"), it["S3_FALLBACK"] as Boolean, SsmCommandData.SsmOutcome.valueOf(it.s("OUTCOME")), it["MESSAGE"] as String?)
    }

    override fun deleteSsmCommandLog(entity: Entity, entityId: String, operation: String) =
        session { delete("hpc.deleteSsmCommand", ssmKey(entity, entityId, operation)); Unit }

    //
    // Jobs
    //
    override fun listJobs(filter: JobFilter): List<JobInfo> = jobs(filter.applicationIds, filter.clusterIds, null)

    /**
     * Each job is one JSON text; a null filter value is passed as null to the statement.
     */
    private fun jobs(applicationIds: List<String>?, clusterIds: List<String>?, jobId: String?) = session {
        selectList<String>("hpc.selectJobs", mapOf("applicationIds" to applicationIds, "clusterIds" to clusterIds, "jobId" to jobId))
    }.map { gson.fromJson(it, JobInfo::class.java) }

    /**
     * A job is keyed by cluster id and job id; data is the whole job as JSON.
     */
    private fun jobKey(job: JobInfo) = mapOf("clusterId" to job.clusterId, "jobId" to job.jobId, "data" to gson.toJson(job))

    override fun addOrUpdateJob(job: JobInfo) = session {
        // Update first, insert only when no row matched, so the created time is set once, at the
        // first write.
        if (update("hpc.updateJob", jobKey(job)) == 0)
            insert("hpc.insertJob", jobKey(job) + mapOf("applicationId" to job.applicationId, "created" to CurrentTime.millis()))
        Unit
    }

    /**
     * Unlike addOrUpdateJob, a job with no row is not inserted.
     */
    override fun updateJob(job: JobInfo) = session { update("hpc.updateJob", jobKey(job)); Unit }

    /**
     * The reported id joins cluster and job id, e.g. c1/42.
     */
    override fun findJob(clusterId: String, jobId: String): JobInfo = found("Job", "$clusterId/$jobId", jobs(null, listOf(clusterId), jobId))
}
