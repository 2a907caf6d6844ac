/*
 * Renders the action menu for one template as concatenated item-action XML fragments. execute maps
 * four fixed names to TemplateActionRenderer constants. Each constant builds a TemplateActionItem
 * holding its id, its display name and, when set, a JavaScript call whose arguments are the list
 * id and the template id. Utils marshals each item, and the fragments are joined with no separator
 * and no enclosing element.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import com.raldanor.plugin.hpc.service.Utils
import java.util.Locale
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

class ListTemplateActionsAction : Action<String> {

    override fun execute(env: HpcEnvironment): String {
        val templateId = env.templateId()

        val itemTags = listOf("CREATECLUSTER", "UPDATECLUSTER", "RENAME", "DELETE")
            .map {
                // valueOf throws IllegalArgumentException for any name that matches no constant,
                // so these strings must follow the enum names exactly.
                TemplateActionRenderer.valueOf(it)
            }
            .map { it.render(templateId) }
            .joinToString("") { Utils.marshalToXml(it) }

        return itemTags
    }


    @XmlRootElement(
        name = "item-action",
        namespace = "http://www.raldanor.com/2000/RaldaNor"
    )
    /**
     * The factory method gives JAXB a way to create instances, since the class has no no-argument
     * constructor.
     */
    @XmlType(
        factoryMethod = "createInstanceJAXB"
    )
    class TemplateActionItem(
        @field:XmlAttribute
        private val id: String,
        @field:XmlElement(
            namespace = "http://www.raldanor.com/2000/RaldaNor"
        )
        private val name: String,
        @field:XmlElement(
            name = "invoke-javascript",
            namespace = "http://www.raldanor.com/2009/efactions"
        )
        private val javascriptAction: String?
    ) {
        companion object {
            @JvmStatic
            private fun createInstanceJAXB(): TemplateActionItem = TODO("implement it if you need unmarshalling")
        }
    }

    enum class TemplateActionRenderer(
        private val id: String,
        private val actionName: String = id.replaceFirstChar {
            when {
                it.isLowerCase() -> it.titlecase(Locale.getDefault())
                else -> it.toString()
            }
        },
        private val javascriptActionParameters: (List<String>) -> String = { parameterList ->
            parameterList.joinToString(", ", "(", ");") {
                // escaped so a parameter cannot break out of the JavaScript string literal
                "'${it.replace("\\", "\\\\").replace("'", "\\'")}'"
            }
        },
        private val javascriptAction: String? = null
    ) {
        CREATECLUSTER(
            id = "createcluster",
            actionName = "Create Cluster",
            javascriptAction = "gridListTemplates.goCreateCluster"
        ),
        UPDATECLUSTER(
            id = "updatecluster",
            actionName = "Update Cluster",
            javascriptAction = "gridListTemplates.goPCUpdateCluster"
        ),
        RENAME(
            id = "rename",
            javascriptAction = "gridListTemplates.goRenameTemplate"
        ),
        DELETE(
            id = "delete",
            javascriptAction = "gridListTemplates.goDeleteTemplate"
        )
        ;

        fun render(templateId: String) =
            TemplateActionItem(
                id = id,
                name = actionName,
                javascriptAction = javascriptAction?.let {
                    // For CREATECLUSTER with template id t1 this gives
                    // gridListTemplates.goCreateCluster('ef-list-templates', 't1'); the call
                    // string is appended directly to the function name. A constant without
                    // javascriptAction leaves that element null.
                    it + javascriptActionParameters(
                        listOf(
                            "ef-list-templates",
                            templateId
                        )
                    )
                }
            )
    }
}
