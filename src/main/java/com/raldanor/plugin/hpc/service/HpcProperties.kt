/*
 * Declares the settings that actions read through HpcEnvironment, which delegates every call to
 * HpcScriptletProperties. Most accessors return a non-null String, so an implementation decides
 * whether an absent key throws or falls back to a default. spooler() and applicationSpooler()
 * resolve SpoolerDetails instead, and two methods return whole maps.
 */
package com.raldanor.plugin.hpc.service

import com.raldanor.repository.SpoolerDetails

interface HpcProperties {
    /**
     * Every string-named entry, with keys unchanged.
     */
    fun properties(): Map<String, String?>
    fun clusterId(): String
    fun ruleId(): String
    fun submitCluster(): String
    fun spoolerUri(): String
    fun spooler(): SpoolerDetails
    fun applicationSpooler(): SpoolerDetails
    fun spoolerName(): String
    fun efRoot(): String
    fun efRootContext(): String
    fun chartWidth(): String
    fun chartHeight(): String
    fun spoolerDir(): String
    fun spoolerDirUri(): String
    fun path(): String
    fun vroot(): String
    fun queue(): String
    fun jobname(): String
    fun project(): String
    fun stdout(): String
    fun stderr(): String
    fun resource(): String
    fun host(): String
    fun jobId(): String
    fun actionName(): String
    fun submitopts(): String
    fun commandType(): String
    fun command(): String
    fun input(): String
    /**
     * Only hpc_-prefixed entries, keyed with the prefix removed, so hpc_queue becomes queue.
     */
    fun hpcProperties(): Map<String, String?>
    fun templateId(): String
    fun templateName(): String
    fun templateType(): String
    fun profileName(): String
    fun bucketArn(): String
    fun templateText(): String
    fun templateFile(): String
    fun clusterType(): String
    fun scheduler(): String
    fun region(): String
    fun ssmRoleArn(): String
    fun s3RoleArn(): String
    fun pclusterRoleArn(): String
    fun clusterName(): String
    fun userMode(): String
    fun clusterQueues(): String
    fun fileNames(): String
    fun sortBy(): String
}
