/*
 * Builds shell script text, without running it, that moves one application's job data from a local
 * directory to S3 and on to the remote host, or deletes it there. The cluster and paths come from
 * computed properties on each call.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.clustermanager.backend.s3.S3Scripts
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.model.ApplicationData

class ParallelClusterJobData(
    val container: PluginContainer,
    val application: ApplicationData
) {

    /**
     * Custom getter with no backing field, so cluster(...) is called again on every access rather
     * than cached.
     */
    private val cluster
        get(): ParallelCluster {
            return cluster(container.storage(), application)
        }
    private val remoteApplication
        get(): RemoteApplication {
            return RemoteApplication(container, application)
        }

    /**
     * S3 connection parameters come from the resolved cluster, while the log comes from the
     * container.
     */
    private fun ParallelCluster.s3Scripts(): S3Scripts {
        return S3Scripts(
            container.log(),
            s3ConnectionParameters()
        )
    }

    fun copyApplicationDataFromLocalToS3Script(): String {
        return cluster.s3Scripts().let {
            it.copyFromLocalDirScript(
                remoteApplication.localJobPath(),
                remoteApplication.s3JobPath(),
                it.tarFileName(
                    "SubmitApplication",
                    application.id + ".jobdata"
                )
            )
        }
    }

    fun copyApplicationDataFromS3ToRemoteDirScript(): String {
        // Mirrors the upload script with the same tarFileName arguments, reading from the S3 job
        // path into the remote job path.
        return remoteApplication.let { remoteApplication ->
            cluster.s3Scripts().let { s3Scripts ->
                s3Scripts.copyToRemoteDirScript(
                    remoteApplication.s3JobPath(),
                    remoteApplication.remoteJobPath(),
                    s3Scripts.tarFileName(
                        "SubmitApplication",
                        application.id + ".jobdata"
                    ),
                )
            }
        }
    }

    fun deleteRemoteHostJobDataScript(): String {
        // Runs as the application's remote user and removes the remote job directory recursively,
        // leaving the S3 copy alone.
        return "sudo -u ${application.remoteUser} rm -rf ${remoteApplication.remoteJobPath()}"
    }

    fun deleteS3JobDataScript(): String {
        return cluster.s3Scripts().removeFolderScript(
            remoteApplication.s3JobPath()
        )
    }
}
