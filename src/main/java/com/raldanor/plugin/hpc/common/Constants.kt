/*
 * Plugin-wide constant strings for the plugin name, spooler key prefix and cluster location.
 */
package com.raldanor.plugin.hpc.common

class Constants {
    companion object {
        const val PLUGIN_NAME = "hpc"
        const val S3_SPOOLER_PREFIX = "spoolers"
        const val CLUSTER_LOCATION = "AWS Cloud"
    }
}
