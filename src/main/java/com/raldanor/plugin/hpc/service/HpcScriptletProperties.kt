/*
 * Reads job, spooler, template and cloud settings from the scriptlet environment's Properties,
 * with one key per accessor looked up on each call. Required keys throw IllegalArgumentException
 * naming the key when absent. Optional keys fall back to a literal default or, for the AWS-related
 * accessors, to an HpcConfigOptions value computed from a map snapshot taken at construction. Keys
 * under the hpc_ prefix are read through the hpcProperty helpers and exported, stripped of the
 * prefix, by hpcProperties().
 */
package com.raldanor.plugin.hpc.service

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment
import com.raldanor.plugin.hpc.common.HpcConfigOptions
import com.raldanor.repository.SpoolerDetails
import java.util.Properties
import java.util.stream.Collectors

class HpcScriptletProperties(
    private val raldanor: ScriptletEnvironment,
) : HpcProperties {
    private val environment: Properties = raldanor.environment
    /**
     * Snapshot of all string entries at construction, passed to the HpcConfigOptions lookups;
     * later changes to environment do not reach it.
     */
    private val envMap: Map<String, String> = environment.stringPropertyNames().associateWith { environment.getProperty(it) }

    override fun clusterId(): String = requireProperty("cluster_id")
    override fun ruleId(): String = requireProperty("rule_id")
    override fun jobId(): String = requireProperty("job_id")
    override fun actionName(): String = requireProperty("action_name")
    /**
     * Reads hpc__ef_submit_cluster, because the prefix is joined to a name that already starts
     * with an underscore.
     */
    override fun submitCluster(): String = requireHpcProperty("_ef_submit_cluster")
    override fun spoolerUri(): String = requireProperty("EF_SPOOLER_URI")
    /**
     * Throws if EF_SPOOLER_URI is absent or if getSpooler returns null for it.
     */
    override fun spooler(): SpoolerDetails = requireNotNull(raldanor.getSpooler(spoolerUri())) { "spooler must not be null" }
    override fun applicationSpooler(): SpoolerDetails = requireNotNull(raldanor.getSpooler(requireProperty("application_spooler_uri"))) { "application spooler must not be null" }
    /**
     * Reads hpc_EF_SPOOLER_NAME and defaults to the spooler path; spooler() runs first, so a
     * missing spooler throws even when the name is set.
     */
    override fun spoolerName(): String {
        val path = spooler().path
        return hpcProperty("EF_SPOOLER_NAME", path)
    }
    override fun efRoot(): String = requireProperty("EF_ROOT")
    override fun efRootContext(): String = requireProperty("EF_ROOT_CONTEXT")
    override fun chartWidth(): String = requireProperty("width")
    override fun chartHeight(): String = requireProperty("height")
    override fun spoolerDir(): String = requireProperty("hpc_spoolerdir")
    override fun spoolerDirUri(): String = "spooler://${spoolerDir()}"
    override fun path(): String = requireProperty("hpc_path")
    override fun vroot(): String = requireProperty("hpc_vroot")
    override fun queue(): String = requireProperty("queue")
    override fun jobname(): String = requireProperty("jobname")
    override fun project(): String = requireProperty("project")
    override fun stdout(): String = requireProperty("stdout")
    override fun stderr(): String = requireProperty("stderr")
    override fun resource(): String = requireProperty("resource")
    override fun host(): String = requireProperty("host")
    override fun submitopts(): String = requireProperty("submitopts")
    override fun commandType(): String = requireProperty("command_type")
    override fun command(): String = requireProperty("command")
    override fun input(): String = requireProperty("input")
    override fun templateId(): String = requireProperty("template_id")
    override fun templateName(): String = requireProperty("template_name")
    /**
     * An absent key yields ParallelCluster3, but an explicit empty value is returned as is.
     */
    override fun templateType(): String = property("template_type", "ParallelCluster3")
    /**
     * Both an absent and a blank profile_name fall back to the configured option; for example, a
     * value of "  " triggers the fallback.
     */
    override fun profileName(): String = property("profile_name", "").ifBlank { HpcConfigOptions.HpcStringConfigOptions.HPCC_AWS_PROFILE_NAME.value(envMap()) }
    override fun bucketArn(): String = property("bucket_arn", "").ifBlank { HpcConfigOptions.HpcStringConfigOptions.HPCC_AWS_BUCKET_ARN.value(envMap()) }
    override fun templateText(): String = requireProperty("template_text")
    override fun templateFile(): String = requireProperty("template_file")
    override fun clusterType(): String = requireProperty("cluster_type")
    override fun scheduler(): String = requireProperty("scheduler")
    /**
     * Uses the same blank fallback as profileName, as do the three role ARN accessors below.
     */
    override fun region(): String = property("region", "").ifBlank { HpcConfigOptions.HpcStringConfigOptions.HPCC_AWS_REGION.value(envMap()) }
    override fun ssmRoleArn(): String = property("ssm_role_arn", "").ifBlank { HpcConfigOptions.HpcStringConfigOptions.HPCC_SSM_ROLE_ARN.value(envMap()) }
    override fun s3RoleArn(): String = property("s3_role_arn", "").ifBlank { HpcConfigOptions.HpcStringConfigOptions.HPCC_S3_ROLE_ARN.value(envMap()) }
    override fun pclusterRoleArn(): String = property("pcluster_role_arn", "").ifBlank { HpcConfigOptions.HpcStringConfigOptions.HPCC_PCLUSTER_ROLE_ARN.value(envMap()) }
    override fun clusterName(): String = requireProperty("cluster_name")
    override fun userMode(): String = requireProperty("user_mode")
    override fun clusterQueues(): String = requireProperty("cluster_queues")
    override fun fileNames(): String = requireProperty("file_names")
    override fun sortBy(): String = requireProperty("sort_by")
    /**
     * stringPropertyNames also lists keys from the Properties defaults chain, so those entries
     * appear here too.
     */
    override fun properties(): Map<String, String?> =
        environment
            .stringPropertyNames()
            .stream()
            .collect(
                Collectors.toMap(
                    { stringPropertyName -> stringPropertyName },
                    { name -> environment.getProperty(name) },
                ),
            )

    /**
     * Keeps keys starting with hpc_ and strips the prefix, so hpc_queue=q1 becomes queue=q1; every
     * kept key shares the prefix, so stripping cannot merge two keys and toMap sees no duplicates.
     */
    override fun hpcProperties(): Map<String, String?> =
        environment
            .stringPropertyNames()
            .stream()
            .filter { key: String -> key.startsWith(HPC_OPTION_PREFIX) }
            .collect(
                Collectors.toMap(
                    { key: String -> key.removePrefix(HPC_OPTION_PREFIX) },
                    { key: String -> environment.getProperty(key) },
                ),
            )

    /**
     * The error message names the full prefixed key.
     */
    private fun requireHpcProperty(propertyName: String): String {
        return requireNotNull(hpcProperty(propertyName)) { "hpc_$propertyName property should not be null" }
    }

    private fun hpcProperty(propertyName: String): String? {
        return environment.getProperty(HPC_OPTION_PREFIX + propertyName)
    }

    /**
     * The default applies only when the prefixed key is absent, not when it is blank.
     */
    private fun hpcProperty(
        propertyName: String,
        defaultValue: String,
    ): String {
        return environment.getProperty(HPC_OPTION_PREFIX + propertyName, defaultValue)
    }

    /**
     * Uses a default message naming the key, for example "queue should not be null".
     */
    private fun requireProperty(propertyName: String): String {
        return requireProperty(propertyName, "$propertyName should not be null")
    }

    /**
     * requireNotNull throws IllegalArgumentException carrying errorMessage when the key is absent.
     */
    private fun requireProperty(
        propertyName: String,
        errorMessage: String,
    ): String {
        return requireNotNull(environment.getProperty(propertyName)) { errorMessage }
    }

    /**
     * Returns defaultValue only for an absent key, so callers add ifBlank to also catch empty
     * values.
     */
    private fun property(
        propertyName: String,
        defaultValue: String,
    ): String = environment.getProperty(propertyName, defaultValue)

    /**
     * Returns null when the key is absent.
     */
    private fun property(propertyName: String): String? = environment.getProperty(propertyName)

    private fun envMap(): Map<String, String> = envMap

    companion object {
        /**
         * Prefix shared by the hpcProperty lookups and the hpcProperties() key filter.
         */
        const val HPC_OPTION_PREFIX = "hpc_"
    }
}
