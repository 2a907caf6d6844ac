/*
 * Builds the list of actions a UI can offer for one job or application and returns them as
 * concatenated XML item fragments. execute reads the job and cluster ids from the environment and
 * asks the cluster manager for the allowed JobAction values. Each value is mapped by name to an
 * ActionRenderer constant, which renders a JobActionItem. Each item is then marshalled through
 * Utils and joined. Each renderer attaches at most one behaviour: a service invocation, a URI to
 * open or a JavaScript call.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.JobAction
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import com.raldanor.plugin.hpc.service.Utils
import java.util.Locale
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import javax.xml.bind.annotation.XmlValue

class ListJobActionsAction : Action<String> {
    /**
     * env.run lets the environment's members be called unqualified, and the block's last
     * expression becomes the returned String.
     */
    override fun execute(env: HpcEnvironment) = env.run {
        val jobId = jobId()
        // A blank cluster id falls back to the first cluster id in storage. If that also yields
        // null, the next line produces no items and the result is an empty string.
        val clusterId = clusterId().ifBlank { retrieveFirstClusterId(storage()) }
        val actionItems = clusterId?.let { actionItems(env, it, jobId) } ?: emptyList()
        joinToString(actionItems)
    }

    /**
     * Items are concatenated with no separator and no wrapping root element, so the output is a
     * run of sibling item elements, or "" for an empty list.
     */
    private fun joinToString(actionItems: List<JobActionItem>): String {
        val jobItemsSource = actionItems.joinToString("") {
            it.marshalToXml()
        }

        return jobItemsSource
    }

    private fun actionItems(
        env: HpcEnvironment,
        clusterId: String,
        jobId: String
    ) = env.clusterManager().run {
        if (jobId.startsWith("app://")) {
            val applicationId = jobId.removePrefix("app://")
            listApplicationActions(applicationId).map {
                actionRenderer(it).render(
                    clusterId = clusterId,
                    jobId = jobId,
                    efRootContext = env.efRootContext()
                )
            }
        } else {
            listJobActions(clusterId, jobId).map {
                actionRenderer(it).render(
                    clusterId = clusterId,
                    jobId = jobId,
                    efRootContext = env.efRootContext(),
                )
            }
        }
    }

    /**
     * valueOf throws IllegalArgumentException when a JobAction name has no constant of the same
     * name, so both enums' names must stay in step.
     */
    private fun actionRenderer(jobAction: JobAction) =
        ActionRenderer.valueOf(jobAction.name)

    /**
     * Defaults shared by most constants: actionName title-cases the first character of id, so
     * "kill" becomes "Kill". sdf with root "ef" and type "job" gives
     * "/ef/hpc/lib/xml/grid.hpc.job.actions.xml". javascriptActionParameters single-quotes each
     * argument and escapes backslashes first so the later escapes are not doubled, so ["c1",
     * "a'b"] becomes "('c1', 'a\'b');".
     */
    enum class ActionRenderer(
        private val id: String,
        private val iconPrefix: (String) -> String = {
            "/$it/third-party/fugue-icons/icons"
        },
        private val icon: String,
        private val actionName: String = id.replaceFirstChar { fc ->
            if (fc.isLowerCase()) fc.titlecase(Locale.getDefault())
            else fc.toString()
        },
        private val sdf: (String, String) -> String = { efRootContext, actionType ->
            "/$efRootContext/hpc/lib/xml/grid.hpc.$actionType.actions.xml"
        },
        private val uriPrefix: String = "//grid.hpc.job.actions",
        private val uri: String = "job.action",
        private val confirmation: String = "",
        private val javascriptActionParameters: (List<String>) -> String = {
            "(${it.joinToString(", ") { p ->
                "'${p.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
                    .replace("\n", "\\n").replace("\r", "\\r")}'"
            }});"
        },
        private val javascriptAction: String? = null,
        private val isUriToOpen: Boolean = false
    ) {
        // KILL is the only constant with confirmation text; every other service action sends an
        // empty confirmation.
        KILL(
            id = "kill", icon = "cross-circle.png",
            confirmation = "Do you really want to kill the selected job?"
        ),
        HOLD(id = "hold", icon = "control-pause.png"),
        OUTPUT(
            id = "output",
            icon = "monitor.png",
            actionName = "Display Output",
            javascriptAction = "hyHpc.getActionDialog"
        ),
        RELEASE(id = "release", icon = "control.png"),
        HISTORY(
            id = "history",
            icon = "clock-history.png",
            actionName = "Display History",
            javascriptAction = "hyHpc.getActionDialog"
        ),
        VIEW_DETAILS(
            id = "details",
            icon = "application-detail.png",
            actionName = "View Details",
            uriPrefix = "//com.raldanor.grid",
            uri = "job.info",
            isUriToOpen = true
        ),
        NO_ACTION(
            id = "no_action",
            icon = "",
            actionName = "No Action"
        );

        // Which action is attached depends on the constant: JavaScript when javascriptAction is
        // set, open when isUriToOpen, and otherwise a service invocation. NO_ACTION gets none of
        // them.
        fun render(
            clusterId: String,
            jobId: String,
            efRootContext: String
        ): JobActionItem {
            // The local shadows the property only after its declaration, so $icon here is the file
            // name. With root "ef", KILL yields the prefix directory plus "/cross-circle.png", and
            // NO_ACTION's empty icon leaves a trailing "/".
            val icon = "${iconPrefix(efRootContext)}/$icon"

            // NO_ACTION is excluded by comparing ids, not by constant identity.
            val efServiceAction = if (javascriptAction == null && !isUriToOpen && id != NO_ACTION.id) {
                JobActionItem.EfServiceAction(
                    sdf = sdf(efRootContext, "job"),
                    uri = "$uriPrefix/$uri",
                    confirmation = confirmation,
                    clusterId = EfActionParam(value = clusterId, attributeId = "cluster_id"),
                    jobId = EfActionParam(value = jobId, attributeId = "job_id"),
                    actionName = EfActionParam(value = id, attributeId = "action_name")
                )
            } else {
                null
            }
            // Open parameters use the attribute ids "jobid" and "cluster", unlike the service's
            // "job_id" and "cluster_id", and carry a fixed grid value of "hpc".
            val openEfAction = if (isUriToOpen) {
                JobActionItem.EfOpenAction(
                    uri = "$uriPrefix/$uri",
                    jobId = EfActionParam(value = jobId, attributeId = "jobid"),
                    grid = EfActionParam(value = "hpc", attributeId = "grid"),
                    clusterId = EfActionParam(value = clusterId, attributeId = "cluster")
                )
            } else {
                null
            }
            // For OUTPUT on cluster "c1" and job "7" this gives "hyHpc.getActionDialog('c1', '7',
            // 'output');".
            val jsAction = javascriptAction?.let {
                "$it${javascriptActionParameters(listOf(clusterId, jobId, this.id))}"
            }

            // The name and the three actions are passed by position, so their order must match
            // JobActionItem's constructor.
            return JobActionItem(
                id = id,
                icon = icon,
                actionName,
                openEfAction,
                efServiceAction,
                jsAction
            )
        }
    }

    /**
     * The value becomes the element's text, and its id attribute is a separate field copied from
     * attributeId.
     */
    data class EfActionParam(
        @XmlValue
        private val value: String,
        private val attributeId: String,
    ) {
        @XmlAttribute
        private val id = attributeId
    }

    /**
     * For each item, the action fields not chosen by render are null.
     */
    @XmlRootElement(name = "item-action", namespace = "http://www.raldanor.com/2000/RaldaNor")
    @XmlType(factoryMethod = "createInstanceJAXB")
    class JobActionItem(
        @XmlAttribute
        private val id: String,
        @XmlAttribute
        private val icon: String,
        @field:XmlElement(namespace = "http://www.raldanor.com/2000/RaldaNor")
        private val name: String,
        @field:XmlElement(name = "open", namespace = "http://www.raldanor.com/2009/efactions")
        private val efOpenAction: EfOpenAction?,
        @field:XmlElement(
            name = "invoke-service",
            namespace = "http://www.raldanor.com/2009/efactions"
        )
        private val efServiceAction: EfServiceAction?,
        @field:XmlElement(
            name = "invoke-javascript",
            namespace = "http://www.raldanor.com/2009/efactions"
        )
        private val javascriptAction: String?
    ) {
        /**
         * XmlType names this method as the factory because the class has no no-argument
         * constructor.
         */
        companion object {
            @JvmStatic
            private fun createInstanceJAXB(): JobActionItem {
                TODO("implement it if you need unmarshalling")
            }
        }

        /**
         * All three parameters share the element name "param" and are told apart only by their id
         * attribute.
         */
        data class EfServiceAction(
            @XmlAttribute
            val sdf: String,
            @XmlAttribute
            val uri: String,
            @XmlAttribute
            val confirmation: String,
            @field:XmlElement(name = "param", namespace = "http://www.raldanor.com/2009/efactions")
            val clusterId: EfActionParam,
            @field:XmlElement(name = "param", namespace = "http://www.raldanor.com/2009/efactions")
            val jobId: EfActionParam,
            @field:XmlElement(name = "param", namespace = "http://www.raldanor.com/2009/efactions")
            val actionName: EfActionParam
        )

        data class EfOpenAction(
            @XmlAttribute
            val uri: String,
            @field:XmlElement(name = "param", namespace = "http://www.raldanor.com/2009/efactions")
            val jobId: EfActionParam,
            @field:XmlElement(name = "param", namespace = "http://www.raldanor.com/2009/efactions")
            val grid: EfActionParam,
            @field:XmlElement(name = "param", namespace = "http://www.raldanor.com/2009/efactions")
            val clusterId: EfActionParam
        )

        /**
         * The XML form of the item is whatever Utils.marshalToXml produces for these annotations.
         */
        fun marshalToXml() = Utils.marshalToXml(this)
    }
}
