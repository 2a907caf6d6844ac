/*
 * Produces shell script text that moves an application's spooler data between the local spooler
 * directory, an S3 spooler path and the remote host's spooler directory, and lists the remote
 * spooler over SSM. Each script method resolves its paths through a new RemoteApplication and an
 * S3Scripts built from the lazily loaded cluster. Paired transfer scripts agree on a tar file
 * name: the "SubmitApplication" pair derives it from the application id, and the "CopyToLocal"
 * pair from a caller-supplied uuid. browseRspooler runs ls remotely and passes the raw text to
 * LsCommandParser, which turns file and directory lines into SpoolerFileInfo entries.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.common.utils.log.Log
import com.raldanor.plugin.hpc.clustermanager.backend.s3.S3Scripts
import com.raldanor.plugin.hpc.clustermanager.backend.ssm.SsmBackend
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.FileType
import com.raldanor.plugin.hpc.common.model.SpoolerFileInfo

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale

class ParallelClusterRemoteSpooler(val container: PluginContainer, val application: ApplicationData){
    /**
     * The cluster is read from storage on first use, then reused by every script and SSM call on
     * this instance.
     */
    private val cluster: ParallelCluster by lazy {
        cluster(container.storage(), application)
    }
    private val log : Log = container.log()

    private fun remoteApplication() : RemoteApplication {
        return RemoteApplication(container, application)
    }

    private fun cluster() : ParallelCluster {
        return cluster
    }

    fun copyApplicationDataFromLocalToS3Script() : String {
        val s3Scripts = s3Scripts(cluster())
        return s3Scripts.copyFromLocalDirScript(
            application.spooler.path,
            remoteApplication().s3SpoolerPath(),
            s3Scripts.tarFileName("SubmitApplication", application.id + ".spoolerdata")
        )
    }

    fun copyApplicationDataFromS3ToRemoteDirScript() : String {
        val remoteApplication = remoteApplication()
        val s3Scripts = s3Scripts(cluster())
        return s3Scripts.copyToRemoteDirScript(
            remoteApplication.s3SpoolerPath(),
            remoteApplication.remoteSpoolerPath(),
            s3Scripts.tarFileName("SubmitApplication", application.id + ".spoolerdata")
        )
    }

    /**
     * The uuid must be the one later given to copyFilesFromS3ToLocalDirScript, because both build
     * the same tar name from it. path is appended to the remote spooler path as given.
     */
    fun copyFilesFromRemoteDirToS3Script(remoteFiles: String, path: String, uuid: String ) : String {
        val remoteApplication = remoteApplication()
        val s3Scripts = s3Scripts(cluster())

        return s3Scripts.copyFromRemoteDirScript(remoteFiles, remoteApplication.remoteSpoolerPath() + path, remoteApplication.s3SpoolerPath(), s3Scripts.tarFileName("CopyToLocal", uuid))
    }

    fun copyFilesFromS3ToLocalDirScript(uuid: String, localSpooler: String) : String {

        val remoteApplication = remoteApplication()
        val s3Scripts = s3Scripts(cluster())
        val s3SpoolerPath = remoteApplication.s3SpoolerPath()

        return s3Scripts.copyToLocalScript(s3Scripts.tarFileName("CopyToLocal", uuid), s3SpoolerPath, localSpooler)
    }

    fun browseRspooler(path: String, sortBy : String): List<SpoolerFileInfo> {
        val description = "browseRspooler"
        val start = System.currentTimeMillis()
        try {
            // Splitting on '/' rejects any ".." segment. For example, "a/../b" yields a, .., b and
            // fails with IllegalArgumentException, which the catch below logs and rethrows.
            require(path.split('/').none { it == ".." }) { "Invalid spooler path: $path" }
            val ssmBackend = getSsmBackend()
            // -L follows symlinks, -n prints numeric ids, and long-iso gives the date and time
            // columns the parser reads. For example, "modified:asc" produces ls -lLnrt, while the
            // size sorts add nothing here and instead pipe through sort.
            val lsCommand = arrayOf("sudo -u ${application.remoteUser} ls -lLn" + getListingOptionsPre(sortBy) + " ${remoteApplication().remoteSpoolerPath()}${shellQuote(path)} --time-style=long-iso" + getListingOptionsPost(sortBy))
            val result = ssmBackend.runCommand(*lsCommand)
            return LsCommandParser().parse(result)

        } catch (ex: Exception) {
            // Only failures are logged, with elapsed milliseconds. The original exception is then
            // rethrown unchanged.
            log.debug(
                "MONITORING: " + description + " executed in " + (System.currentTimeMillis() - start) + " msec " +
                        "with outcome FAILURE, exception " + ex::class +
                        " and error message " + ex.message
            )
            throw ex
        }
    }

    /**
     * Removes the whole remote spooler directory as the application's remote user.
     */
    fun deleteRemoteHostSpoolerScript() : String {
        return "sudo -u ${application.remoteUser} rm -rf ${remoteApplication().remoteSpoolerPath()}"
    }

    fun deleteS3SpoolerScript() : String {
        return s3Scripts(cluster()).removeFolderScript(remoteApplication().s3SpoolerPath())
    }
    private fun getSsmBackend(): SsmBackend {
        return SsmBackend(container, cluster().connectionParams())
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen). For example, a'b becomes 'a'\''b'.
     */
    private fun shellQuote(value: String): String {
        return "'" + value.replace("'", "'\\''") + "'"
    }

    /**
     * Any key not listed, including the size keys, adds no flag, so ls keeps its default name
     * order.
     */
    private fun getListingOptionsPre(sortBy: String): String {
        return when (sortBy) {
            "modified:asc" -> "rt"
            "name:desc" -> "r"
            "modified:desc" -> "t"
            else -> ""
        }
    }

    /**
     * Size ordering sorts numerically on whitespace field 5, the size column of ls -l output.
     */
    private fun getListingOptionsPost(sortBy: String): String {
        if (sortBy == "size:asc") {
            return " | sort -n -k 5"
        } else if (sortBy == "size:desc") {
            return  " | sort -n -r -k 5"
        } else {
            return ""
        }
    }

    private fun s3Scripts(cluster: ParallelCluster): S3Scripts {
        return S3Scripts(container.log(), cluster.s3ConnectionParameters())
    }

    inner class LsCommandParser {

        fun parse(lsCommandResult: String): List<SpoolerFileInfo> {
            try {
                if (containsError(lsCommandResult)) {
                    throw InvalidLsCommandException("Error during ls command execution.", lsCommandResult)
                }

                val resultLines = lsCommandResult.lines()
                // Only lines starting with '-' or 'd' are kept. This drops the "total" header and
                // entries of any other type.
                val linesToParse = resultLines.filter { isFile(it) || isDir(it) }

                return linesToParse.map {
                    // A limit of 8 keeps everything after the time column, including spaces, as
                    // the file name.
                    val result = it.trim().split(
                        Regex("\\s+"),
                        8
                    )
                    // ls -l columns: permissions, links, owner, group, size, date, time, name
                    val perm = result[0]
                    val size = result[4]
                    val date = result[5]
                    val time = result[6]
                    val filename = result[7]
                    val fileType = if (isFile(perm)) FileType.FILE else FileType.FOLDER
                    // The timestamp is interpreted as UTC whatever the remote host's zone is.
                    val modified = LocalDateTime.of(
                        LocalDate.parse(date, DateTimeFormatter.ISO_DATE),
                        LocalTime.parse(time, DateTimeFormatter.ISO_TIME)
                    ).atZone(ZoneId.of("UTC"))
                    SpoolerFileInfo(fileType, modified, size, filename)
                }.toList()
            } catch (e: InvalidLsCommandException) {
                container.log().error("Error during ls command execution ${e.message}")
                throw e
            } catch (e: DateTimeParseException) {
                container.log().error("Exception during date parsing ${e.message}")
                throw InvalidLsCommandException(
                    "Invalid date format in ls command output.",
                    lsCommandResult,
                    e.message
                )
            } catch (e: Exception) {
                container.log().error("Exception during command parsing ${e.message}")
                throw InvalidLsCommandException("Invalid ls command output.", lsCommandResult, e.message)
            }
        }

        private fun isFile(line: String): Boolean {
            return line.startsWith("-")
        }

        private fun isDir(line: String): Boolean {
            return line.startsWith("d")
        }

        /**
         * Matching is case-insensitive and searches the whole output, so a file name containing
         * one of these phrases also counts as an error.
         */
        private fun containsError(result: String): Boolean {
            val errors = listOf("permission denied", "no such file or directory")
            val resultLowerCase = result.lowercase()
            return errors.any { resultLowerCase.contains(it) }
        }
    }
}
