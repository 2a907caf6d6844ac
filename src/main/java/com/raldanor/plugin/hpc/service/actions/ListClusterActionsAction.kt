/*
 * Lists the actions the cluster manager allows for one cluster as XML. Each ClusterAction is
 * matched by its name to a ClusterActionRenderer constant. That constant builds a
 * ClusterActionItem with an id, a display name and an optional JavaScript call. Each item is
 * marshalled on its own.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.ClusterAction
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import com.raldanor.plugin.hpc.service.Utils
import java.util.Locale
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

class ListClusterActionsAction : Action<String> {
    /**
     * Constant names must match ClusterAction names exactly, because clusterActionRenderer looks
     * them up with valueOf.
     */
    enum class ClusterActionRenderer(
        private val id: String,
        private val actionName: String = id.replaceFirstChar {
            /**
             * The default display name capitalises the first character of the id, so "share"
             * becomes "Share".
             */
            if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString()
        },
        private val javascriptActionParameters: (List<String>) -> String = { parameterList ->
            parameterList.joinToString(", ", "(", ");") { "'$it'" }
        },
        private val javascriptAction: String? = null
    ) {
        SHARE("share", javascriptAction = "gridListClusters.goShareCluster"),
        DELETE("delete", javascriptAction = "gridListClusters.goDeleteCluster"),
        RESTORE("restore", javascriptAction = "gridListClusters.goRestoreCluster"),
        START("start", javascriptAction = "gridListClusters.goStartCluster"),
        REFRESH("refresh", javascriptAction = "gridListClusters.goUpdateCluster"),
        STOP("stop", javascriptAction = "gridListClusters.goStopCluster"),
        RENAME("rename", javascriptAction = "gridListClusters.goRenameCluster");

        // For SHARE and cluster "c1" this gives
        // "gridListClusters.goShareCluster('ef-list-clusters', 'c1');". A constant without a
        // javascriptAction keeps it null.
        fun render(clusterId: String): ClusterActionItem {

            val javascriptAction =
                javascriptAction?.let { it + javascriptActionParameters(listOf("ef-list-clusters", clusterId)) }
            return ClusterActionItem(id, actionName, javascriptAction)
        }
    }

    /**
     * The items are joined with no separator, so the output is a run of item-action elements with
     * no single root.
     */
    override fun execute(env: HpcEnvironment): String {
        val clusterId = env.clusterId()
        return env.clusterManager().listClusterActions(clusterId)
            .map { clusterActionRenderer(it).render(clusterId) }
            .joinToString("") { Utils.marshalToXml(it) }
    }

    /**
     * An action name with no matching constant makes valueOf throw IllegalArgumentException.
     */
    private fun clusterActionRenderer(clusterAction: ClusterAction) =
        ClusterActionRenderer.valueOf(clusterAction.name)

    @XmlType(factoryMethod = "createInstanceJAXB")
    @XmlRootElement(namespace = "http://www.raldanor.com/2000/RaldaNor", name = "item-action")
    class ClusterActionItem(
        @XmlAttribute
        private val id: String,
        @field:XmlElement(namespace = "http://www.raldanor.com/2000/RaldaNor")
        private val name: String,
        @field:XmlElement(name = "invoke-javascript", namespace = "http://www.raldanor.com/2009/efactions")
        private val javascriptAction: String?
    ) {
        companion object {
            @JvmStatic
            private fun createInstanceJAXB(): ClusterActionItem = TODO("implement it if you need unmarshalling")
        }
    }
}
