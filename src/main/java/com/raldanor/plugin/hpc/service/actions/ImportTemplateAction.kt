/*
 * Registers a cluster configuration template under a newly generated UUID, with the name taken
 * from the environment. The configuration text is read from a file in the spooler directory when a
 * file name is given; otherwise the inline template text is used. Both are stored with the
 * connection settings in one properties map.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.TemplateData
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import com.raldanor.util.FileSystem
import java.util.UUID
import org.w3c.dom.Element

/**
 * Registers a cluster configuration template.
 */
internal class ImportTemplateAction : Action<Element> {

    override fun execute(env: HpcEnvironment): Element {

        val clusterManager = env.clusterManager()
        // A new random id is generated on every call, so repeated imports never reuse an id.
        val uuid = UUID.randomUUID().toString()
        val name = env.templateName()

        // A blank or whitespace-only file name falls back to the inline template text.
        val config = if (env.templateFile().isNotBlank()) {
            fileSystem().readText(env.spooler().path, env.templateFile())
        } else {
            env.templateText()
        }

        // The template type and configuration text sit in the same map as the profile, region and
        // ARN settings.
        val properties = mapOf("type" to env.templateType(),
            "profileName" to env.profileName(),
            "bucketArn" to env.bucketArn(),
            "region" to env.region(),
            "ssmRoleArn" to env.ssmRoleArn(),
            "s3RoleArn" to env.s3RoleArn(),
            "pclusterRoleArn" to env.pclusterRoleArn(),
            "config" to config)

        clusterManager.addClusterTemplate(TemplateData(uuid, name, properties))

        return success("Cluster configuration successfully registered.")
    }

    private fun fileSystem(): FileSystem {
        return FileSystem
    }
}
