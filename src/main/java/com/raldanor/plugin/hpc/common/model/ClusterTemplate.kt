package com.raldanor.plugin.hpc.common.model

/**
 * Template which has enough information to create a new cluster
 */
interface ClusterTemplate {
    /**
     * Template information
     */
    val templateInfo: TemplateInfo

    /**
     * Return the name of the backend that can be used to create a new cluster
     * using this template
     */
    val backend: String
}
