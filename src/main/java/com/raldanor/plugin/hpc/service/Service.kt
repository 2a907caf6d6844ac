package com.raldanor.plugin.hpc.service

import com.ef.AbstractScriptlet
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment
import com.raldanor.plugin.hpc.service.actions.BrowseRspoolerAction
import com.raldanor.plugin.hpc.service.actions.ClusterInfoAction
import com.raldanor.plugin.hpc.service.actions.CopyToLocalSpoolerAction
import com.raldanor.plugin.hpc.service.actions.CreateClusterAction
import com.raldanor.plugin.hpc.service.actions.DeleteClusterAction
import com.raldanor.plugin.hpc.service.actions.DeleteRemoteDataAction
import com.raldanor.plugin.hpc.service.actions.DeleteTemplateAction
import com.raldanor.plugin.hpc.service.actions.HostInfoAction
import com.raldanor.plugin.hpc.service.actions.ImportClusterAction
import com.raldanor.plugin.hpc.service.actions.ImportTemplateAction
import com.raldanor.plugin.hpc.service.actions.JobActionAction
import com.raldanor.plugin.hpc.service.actions.JobInfoAction
import com.raldanor.plugin.hpc.service.actions.ListClusterActionsAction
import com.raldanor.plugin.hpc.service.actions.ListClusterQueuesAction
import com.raldanor.plugin.hpc.service.actions.ListClusterRulesAction
import com.raldanor.plugin.hpc.service.actions.ListClustersAction
import com.raldanor.plugin.hpc.service.actions.ListClustersToImportAction
import com.raldanor.plugin.hpc.service.actions.ListHostsAction
import com.raldanor.plugin.hpc.service.actions.ListHostsSlotsChartAction
import com.raldanor.plugin.hpc.service.actions.ListHostsStatusChartAction
import com.raldanor.plugin.hpc.service.actions.ListJobActionsAction
import com.raldanor.plugin.hpc.service.actions.ListJobsAction
import com.raldanor.plugin.hpc.service.actions.ListRuleHostsAction
import com.raldanor.plugin.hpc.service.actions.ListRuleQueuesAction
import com.raldanor.plugin.hpc.service.actions.ListTemplateActionsAction
import com.raldanor.plugin.hpc.service.actions.ListTemplatesAction
import com.raldanor.plugin.hpc.service.actions.RefreshApplicationsAction
import com.raldanor.plugin.hpc.service.actions.RefreshJobsAction
import com.raldanor.plugin.hpc.service.actions.RenameClusterAction
import com.raldanor.plugin.hpc.service.actions.RenameTemplateAction
import com.raldanor.plugin.hpc.service.actions.RestoreClusterAction
import com.raldanor.plugin.hpc.service.actions.RunValidationScriptAction
import com.raldanor.plugin.hpc.service.actions.ShareClusterAction
import com.raldanor.plugin.hpc.service.actions.SpoolerJobsAction
import com.raldanor.plugin.hpc.service.actions.StartClusterAction
import com.raldanor.plugin.hpc.service.actions.StopClusterAction
import com.raldanor.plugin.hpc.service.actions.SubmitApplicationAction
import com.raldanor.plugin.hpc.service.actions.TemplateInfoAction
import com.raldanor.plugin.hpc.service.actions.UpdateAndGetClusterDataAction
import com.raldanor.plugin.hpc.service.actions.UpdateClusterAction
import org.w3c.dom.Element

/**
 * Facade to the server side methods
 */
class Service(scriptletEnvironment: ScriptletEnvironment) : AbstractScriptlet(scriptletEnvironment) {

    /**
     * Submit an HPC job
     */
    fun submitApplication(): Element {
        // Every method here builds a fresh action and hands it to the runner matching its return
        // type: ElementRunner for Element, StringRunner for String. Swapping runners would not
        // compile, since run returns the runner's T.
        return Runner.ElementRunner.run(raldanor(), SubmitApplicationAction())
    }

    /**
     * List cluster rules
     */
    fun listClusterRules(): String {
        // String methods return the same outcomes as XML text: EFError.toXMLString on failure, and
        // the string form of an ok EFSuccess when skipped.
        return Runner.StringRunner.run(raldanor(), ListClusterRulesAction())
    }

    /**
     * List clusters
     */
    fun listClusters(): String {
        return Runner.StringRunner.run(raldanor(), ListClustersAction())
    }

    /**
     * List hosts
     */
    fun listHosts(): String {
        return Runner.StringRunner.run(raldanor(), ListHostsAction())
    }

    /**
     * List hosts for edit scenario
     */
    fun listRuleHosts(): String {
        return Runner.StringRunner.run(raldanor(), ListRuleHostsAction())
    }

    /**
     * List cluster queues
     */
    fun listQueues(): String {
        // This is exposed as listQueues; callers use this name, not the action's.
        return Runner.StringRunner.run(raldanor(), ListClusterQueuesAction())
    }

    /**
     * List queues for edit scenario
     */
    fun listRuleQueues(): String {
        return Runner.StringRunner.run(raldanor(), ListRuleQueuesAction())
    }

    /**
     * List hosts status chart
     */
    fun listHostsStatusChart(): String {
        return Runner.StringRunner.run(raldanor(), ListHostsStatusChartAction())
    }

    /**
     * List hosts slots chart
     */
    fun listHostsSlotsChart(): String {
        return Runner.StringRunner.run(raldanor(), ListHostsSlotsChartAction())
    }

    /**
     * List jobs
     */
    fun listJobs(): String {
        // Each call creates a new action instance, so no state is carried over between calls.
        return Runner.StringRunner.run(raldanor(), ListJobsAction())
    }

    /**
     * List job actions
     */
    fun listJobActions(): String {
        return Runner.StringRunner.run(raldanor(), ListJobActionsAction())
    }

    /**
     * List cluster actions
     */
    fun listClusterActions(): String {
        return Runner.StringRunner.run(raldanor(), ListClusterActionsAction())
    }

    /**
     * List template actions
     */
    fun listTemplateActions(): String {
        return Runner.StringRunner.run(raldanor(), ListTemplateActionsAction())
    }

    /**
     * Refresh the job list.
     */
    fun refreshJobs(): Element {
        // Element methods return an EFError element when configuration loading or the action
        // fails. They return an ok EFSuccess element when the hpc plugin is disabled, and they do
        // not throw in these cases.
        return Runner.ElementRunner.run(raldanor(), RefreshJobsAction())
    }

    /**
     * Refresh the application list.
     */
    fun refreshApplications(): Element {
        return Runner.ElementRunner.run(raldanor(), RefreshApplicationsAction())
    }

    /**
     * Run validation script.
     *
     * @param applicationId validation applicationId
     * @param scriptPath    validation script path
     */
    fun runValidationScript(applicationId: String, scriptPath: String): Element {
        // Both parameters are non-null Kotlin types, so a null from a Java or script caller throws
        // at entry, before Runner can turn it into an error result. Empty strings pass through
        // unchecked.
        return Runner.ElementRunner.run(raldanor(), RunValidationScriptAction(applicationId, scriptPath))
    }

    /**
     * Get job spooled output data.
     */
    fun spoolerJobs(): String {
        return Runner.StringRunner.run(raldanor(), SpoolerJobsAction())
    }

    /**
     * Get host information
     */
    fun hostInfo(): String {
        return Runner.StringRunner.run(raldanor(), HostInfoAction())
    }

    /**
     * Get job information
     */
    fun jobInfo(): String {
        return Runner.StringRunner.run(raldanor(), JobInfoAction())
    }

    /**
     * Performs a job action
     */
    fun jobAction(): String {
        return Runner.StringRunner.run(raldanor(), JobActionAction())
    }

    /**
     * Browse the remote job spooler
     */
    fun browseRspooler(): String {
        return Runner.StringRunner.run(raldanor(), BrowseRspoolerAction())
    }

    /**
     * Copy spooled files to a local destination
     */
    fun copyToLocalSpooler(): Element {
        return Runner.ElementRunner.run(raldanor(), CopyToLocalSpoolerAction())
    }

    /**
     * Delete remote data item
     */
    fun deleteRemoteData(): Element {
        return Runner.ElementRunner.run(raldanor(), DeleteRemoteDataAction())
    }

    /**
     * List cluster templates
     */
    fun listTemplates(): String {
        return Runner.StringRunner.run(raldanor(), ListTemplatesAction())
    }

    /**
     * Create a new cluster
     */
    fun createCluster(): Element {
        return Runner.ElementRunner.run(raldanor(), CreateClusterAction())
    }

    /**
     * Update a cluster
     */
    fun updateCluster(): Element {
        return Runner.ElementRunner.run(raldanor(), UpdateClusterAction())
    }

    /**
     * Deletes a cluster
     *
     * @param clusterId cluster identifier
     */
    fun deleteCluster(clusterId: String): Element {
        // Deletion is skipped and an ok success returned when EF_GRID_MANAGERS does not list hpc.
        return Runner.ElementRunner.run(raldanor(), DeleteClusterAction(clusterId))
    }

    /**
     * Shares a cluster according to the given ACL
     *
     * @param clusterId cluster identifier
     * @param acl       the access control list
     */
    fun shareCluster(clusterId: String, acl: String): Element {
        // acl is handed over as a raw string; its format is left to ShareClusterAction.
        return Runner.ElementRunner.run(raldanor(), ShareClusterAction(clusterId, acl))
    }

    /**
     * List clusters that can be imported.
     */
    fun listClustersToImport(): String {
        return Runner.StringRunner.run(raldanor(), ListClustersToImportAction())
    }

    /**
     * Imports a list of clusters
     */
    fun importCluster(): Element {
        return Runner.ElementRunner.run(raldanor(), ImportClusterAction())
    }

    /**
     * Stops a cluster
     * @param clusterId the cluster id
     */
    fun stopCluster(clusterId: String): Element {
        // Stop, start, restore and delete take the cluster id as a parameter; update, rename and
        // import take none here.
        return Runner.ElementRunner.run(raldanor(), StopClusterAction(clusterId))
    }

    /**
     * Updates and gets cluster data
     */
    fun updateAndGetClusterState(): String {
        // Callers reach this through the method name updateAndGetClusterState; the action class
        // name does not have to match it.
        return Runner.StringRunner.run(raldanor(), UpdateAndGetClusterDataAction())
    }

    /**
     * List cluster information
     */
    fun clusterInfo(): String {
        return Runner.StringRunner.run(raldanor(), ClusterInfoAction())
    }

    /**
     * Restores a cluster
     *
     * @param clusterId the cluster id
     */
    fun restoreCluster(clusterId: String): Element {
        return Runner.ElementRunner.run(raldanor(), RestoreClusterAction(clusterId))
    }

    /**
     * Starts a cluster
     *
     * @param clusterId the cluster id
     */
    fun startCluster(clusterId: String): Element {
        return Runner.ElementRunner.run(raldanor(), StartClusterAction(clusterId))
    }

    /**
     * Renames a cluster
     */
    fun renameCluster(): Element {
        return Runner.ElementRunner.run(raldanor(), RenameClusterAction())
    }

    /**
     * Import template
     */
    fun importTemplate(): Element {
        return Runner.ElementRunner.run(raldanor(), ImportTemplateAction())
    }

    /**
     * Deletes a template
     */
    fun deleteTemplate(): Element {
        return Runner.ElementRunner.run(raldanor(), DeleteTemplateAction())
    }

    /**
     * Renames a template
     */
    fun renameTemplate(): Element {
        return Runner.ElementRunner.run(raldanor(), RenameTemplateAction())
    }

    /**
     * get template information
     */
    fun templateInfo(): String {
        return Runner.StringRunner.run(raldanor(), TemplateInfoAction())
    }

}
