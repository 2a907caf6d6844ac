/*
 * Drives the pcluster command-line tool and the EC2 API to create, delete, list and inspect
 * clusters. Each operation builds a command string whose arguments pass through shellQuote. It
 * runs that string through ShellCommand.execBash together with the credentials map from the
 * temporary credentials provider, then checks the exit value. Status and list output are parsed
 * line by line by the nested result classes into status enums, and unrecognised values fall back
 * to UNKNOWN. For a cluster past creation, clusterInfo also needs the master instance id, taken
 * from the cluster options or looked up through EC2 by tags; without it the whole result is null.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.common.utils.log.Log
import com.raldanor.plugin.hpc.clustermanager.backend.ShellCommand
import com.raldanor.plugin.hpc.clustermanager.backend.ShellCommandResult
import com.raldanor.plugin.hpc.clustermanager.backend.aws.TemporaryCredentialsProvider
import com.raldanor.util.FileSystem
import java.util.UUID
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.ec2.Ec2Client
import software.amazon.awssdk.services.ec2.model.DescribeInstancesRequest
import software.amazon.awssdk.services.ec2.model.Filter

/**
 * Update, stop and start throw NotImplementedError. Create, delete and list throw a plain
 * Exception on a non-zero exit, while clusterInfo signals failure by returning null.
 */
class ParallelCluster2Cli(private val log: Log,
                          private val credentialsProvider: TemporaryCredentialsProvider) : ParallelClusterClient {

    /**
     * Returns a DELETED marker when pcluster reports the cluster missing. It returns null on any
     * other command failure or when the master node cannot be found, and the parsed status
     * otherwise.
     */
    override fun clusterInfo(cluster: ParallelCluster): ParallelClusterInfo? {
        val command = "pcluster status ${shellQuote(cluster.id)} --region ${shellQuote(cluster.options.region)} -nw"

        val result = shellCommand().execBash(credentialsProvider.credentialsMap(), command)
        if (result.exitValue != 0) {
            // Only a stderr ending in "does not exist", after trimming, counts as deletion; any
            // other failing message falls through to the error branch.
            if (result.stderr.trim().endsWith("does not exist")) {
                log.warn("Cluster ${cluster.id} is deleted")

                return ParallelClusterInfo(
                        status = ParallelClusterInfo.ParallelClusterStatus.DELETED)
            } else {
                log.error("Cluster status retrieval for cluster ${cluster.id} failed with exit code ${result.exitValue}, output ${result.stdout}, error ${result.stderr}")
                return null
            }
        } else {
            val parallelClusterResult = parallelClusterStatusResult(result)

            // While creation is in progress no EC2 lookup is made, so the result carries statuses
            // only, with no user, private IP or instance id.
            return if (parallelClusterResult.clusterStatus == ParallelClusterInfo.ParallelClusterStatus.CREATE_IN_PROGRESS) {
                ParallelClusterInfo(status = parallelClusterResult.clusterStatus,
                        computeFleetStatus = parallelClusterResult.computeFleetStatus,
                        masterServerStatus = parallelClusterResult.masterServerStatus)
            } else
                mainNode(cluster)?.let {
                    // Reached only when mainNode found an instance; its id is combined with the
                    // parsed status fields.
                    ParallelClusterInfo(
                            status = parallelClusterResult.clusterStatus,
                            clusterUser = parallelClusterResult.clusterUser,
                            computeFleetStatus = parallelClusterResult.computeFleetStatus,
                            masterServerStatus = parallelClusterResult.masterServerStatus,
                            masterPrivateIp = parallelClusterResult.masterPrivateIp,
                            masterInstanceId = it.instanceId)
                }
        }
    }

    /**
     * An instance id already stored in the cluster options wins and skips the EC2 call entirely.
     */
    private fun mainNode(cluster: ParallelCluster): MainNode? =
            if (cluster.options.instanceId == null) {
                log.debug("Retrieving EC2 information for cluster ${cluster.id}")
                // Asks EC2 for instances tagged with this cluster's name and the master node type,
                // and takes the first instance of the first reservation. An empty answer logs an
                // error and yields null, which makes clusterInfo return null too.
                ec2Client(credentialsProvider, cluster.options.region)
                        .describeInstances(DescribeInstancesRequest.builder()
                                .filters(
                                        Filter.builder()
                                                .name("tag:ClusterName")
                                                .values(cluster.id)
                                                .build(),
                                        Filter.builder()
                                                .name("tag:aws-parallelcluster-node-type")
                                                .values("Master")
                                                .build()
                                )
                                .build())
                        .reservations()
                        .firstOrNull()?.instances()?.firstOrNull()
                        ?.let { MainNode(it.instanceId()) }
                        ?: run {
                            log.error("clusterInfo(${cluster.id}: EC2 returned unexpected result, returning null and retrying")
                            null
                        }
            } else {
                MainNode(cluster.options.instanceId)
            }

    override fun createCluster(region: String, config: String, name: String) {
        // The config text goes to a fresh file because the create command reads its configuration
        // from a path passed with -c.
        val configFile = saveConfigFile(config)
        execute(clusterCreateCommand(region, name, configFile), "create")
    }

    override fun updateCluster(region: String, config: String, name: String) {
        throw NotImplementedError("pcluster update not implemented")
    }

    override fun deleteCluster(region: String, name: String) {
        execute(clusterDeleteCommand(region, name), "delete")
    }

    override fun stopCluster(region: String, name: String) {
        throw NotImplementedError("pcluster stop not implemented")
    }

    override fun startCluster(region: String, name: String) {
        throw NotImplementedError("pcluster start not implemented")
    }

    /**
     * Maps each listed cluster name to the efState of its parsed status; a failing command throws
     * instead of returning an empty map.
     */
    override fun clusterList(region: String): Map<String, ParallelClusterState> {
        val command = listClustersCommand(region)

        val result = shellCommand().execBash(credentialsProvider.credentialsMap(), command)
        if (result.exitValue != 0) {
            log.error("Cluster list retrieval failed with exit code ${result.exitValue}, output ${result.stdout}, error ${result.stderr}")
            throw Exception("List clusters failed")
        } else
            return clusterListResult(result).mapValues { it.value.efState }
    }

    data class MainNode(val instanceId: String)

    /**
     * The alias only labels the log and exception messages; a non-zero exit throws with both
     * output streams included.
     */
    private fun execute(command: String, alias: String) {
        val result = shellCommand().execBash(credentialsProvider.credentialsMap(), command)
        if (result.exitValue != 0) {
            throw Exception("Cluster $alias failed with exit code ${result.exitValue}, output ${result.stdout}, error ${result.stderr}")
        } else
            log.debug("[pcluster $alias] output ${result.stdout}")
    }

    private fun saveConfigFile(config: String): String {
        val path = configFilePath()
        fileSystem().writeText(path, config)
        return path
    }

    /**
     * A new random UUID on each call keeps concurrent creates from writing the same file.
     */
    private fun configFilePath() = "/tmp/templates/${UUID.randomUUID()}"

    private fun fileSystem() = FileSystem

    fun clusterCreateCommand(region:String, name: String, configFilePath: String): String {
        val tags: String? = null
        val extraParams: String? = null

        // Both placeholders are null, so they add only spaces, which bash drops between words; the
        // cluster name stays the last argument.
        return "pcluster create -c ${shellQuote(configFilePath)} -r ${shellQuote(region)} -nw ${tags ?: ""} ${extraParams ?: ""} ${shellQuote(name)}".apply {
            log.debug("[PCLUSTER] [CREATE] launching command <<$this>>")
        }
    }


    fun clusterDeleteCommand(region: String, name: String) =
            "pcluster delete -r ${shellQuote(region)} -nw ${shellQuote(name)}"
                    .apply { log.debug("[PCLUSTER] [DELETE] launching command <<$this>>") }

    private fun listClustersCommand(region: String) =
            "pcluster list -r ${shellQuote(region)}"
                    .apply { log.debug("[PCLUSTER] [LIST] launching command <<$this>>") }

    /**
     * Wraps the value in single quotes and rewrites each embedded quote as close, escaped quote,
     * reopen, so bash sees one literal word: a'b becomes 'a'\''b'.
     */
    private fun shellQuote(value: String) = "'" + value.replace("'", "'\\''") + "'"

    private fun parallelClusterStatusResult(result: ShellCommandResult) =
            ParallelClusterStatusResult(result.stdout)

    // Parses the "Key: value" lines printed by "pcluster status"
    class ParallelClusterStatusResult(output: String) {
        private val fields = output.lines().map {
            // Splitting at the first colon only keeps any later colons in the value. So "Status:
            // CREATE_COMPLETE" gives key Status and value CREATE_COMPLETE, while a line with no
            // colon maps its trimmed text to null. If a key repeats, associate keeps the last
            // line.
            val parts = it.split(":", limit = 2)
            Pair(parts[0].trim(), if(parts.size>1)parts[1].trim() else null)
        }.associate { it }

        // A missing key or a value matching no enum name exactly yields UNKNOWN rather than an
        // error; the two host statuses below follow the same rule.
        val clusterStatus = ParallelClusterInfo.ParallelClusterStatus.values().firstOrNull { it.name == fields["Status"] }
                ?: ParallelClusterInfo.ParallelClusterStatus.UNKNOWN
        val clusterUser = fields["ClusterUser"]
        val computeFleetStatus = ParallelClusterInfo.ParallelClusterHostStatus.values().firstOrNull { it.name == fields["ComputeFleetStatus"] }
                ?: ParallelClusterInfo.ParallelClusterHostStatus.UNKNOWN
        val masterServerStatus = ParallelClusterInfo.ParallelClusterHostStatus.values().firstOrNull { it.name == fields["MasterServer"] }
                ?: ParallelClusterInfo.ParallelClusterHostStatus.UNKNOWN
        val masterPrivateIp = fields["MasterPrivateIP"]

    }

    private fun clusterListResult(result: ShellCommandResult) =
            ListClustersResult(result.stdout).clusters


    // Parses the "name status" lines printed by "pcluster list"
    class ListClustersResult(output: String) {
        val clusters = output.lines().map { it.trim() }.filterNot { it.isBlank() }.map {
            // Splits on runs of whitespace and keeps the first two tokens as name and status, so
            // "mycluster CREATE_COMPLETE extra" maps mycluster to CREATE_COMPLETE. Blank lines
            // were already dropped, and a repeated name keeps its last entry.
            val parts = it.split(Regex("\\s+"))
            Pair(parts[0].trim(), parts[1].trim())
        }.associate { it }.mapValues {
            // Status text that matches no enum name becomes UNKNOWN, so unfamiliar states still
            // appear in the map.
            ParallelClusterInfo.ParallelClusterStatus.values().firstOrNull { status -> status.name == it.value }
                    ?: ParallelClusterInfo.ParallelClusterStatus.UNKNOWN
        }
    }

    private fun shellCommand() = ShellCommand

    /**
     * A new client is built for every lookup, using the region string from the cluster options and
     * the same temporary credentials as the shell commands.
     */
    private fun ec2Client(credentialsProvider: AwsCredentialsProvider, region: String) =
            Ec2Client.builder()
                    .credentialsProvider(credentialsProvider)
                    .region(Region.of(region))
                    .build()



}
