package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.clustermanager.Scheduler
import com.raldanor.plugin.hpc.common.model.TemplateData
import com.raldanor.plugin.hpc.common.model.TemplateInfo
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class ParallelClusterTemplateParserTest {
    private val yaml = """
        Region: eu-west-1
        Scheduling:
          Scheduler: slurm
          SlurmQueues:
            - Name: compute
            - Name: gpu
    """.trimIndent()
    private val options = mapOf("type" to "ParallelCluster3", "config" to yaml, "region" to "eu-west-1",
        "profileName" to "p", "bucketArn" to "arn:aws:s3:::b", "ssmRoleArn" to "ssm", "s3RoleArn" to "s3", "pclusterRoleArn" to "pc")

    private fun parse(options: Map<String, String>) = ParallelClusterTemplateParser.parse(TemplateData("t1", "Template", options))

    @Test
    fun parsesParallelCluster3AndParallelCluster2Templates() {
        val template = parse(options)
        assertEquals(ParallelClusterConfig("eu-west-1", Scheduler.SLURM, listOf("compute", "gpu")), template.config)
        assertEquals(TemplateInfo("t1", "Template", listOf("compute", "gpu")), template.templateInfo)
        assertEquals("pc_slurm", template.backend)
        assertEquals(listOf("profileName", "bucketArn", "ssmRoleArn", "s3RoleArn", "pclusterRoleArn").map { options[it] },
            with(template) { listOf(profileName, bucketArn, ssmRoleArn, s3RoleArn, pclusterRoleArn) })

        val ini = "[cluster default]\naws_region_name = us-east-1\nscheduler = slurm\nqueue_settings = a, b\n"
        assertEquals(ParallelClusterConfig("us-east-1", Scheduler.SLURM, listOf("a", "b")),
            parse(options + mapOf("type" to "ParallelCluster2", "config" to ini)).config)
    }

    @Test
    fun rejectsBadTemplates() {
        assertFalse(ParallelClusterTemplateParser.accept(TemplateData("t", "t", mapOf("type" to "Mock"))))
        assertThrows(IllegalArgumentException::class.java) { parse(options + ("type" to "ParallelCluster4")) }
        assertThrows(IllegalArgumentException::class.java) { parse(options - "s3RoleArn") }
        assertThrows(IllegalArgumentException::class.java) { parse(options + ("config" to "Region: x")) }
        assertThrows(Exception::class.java) { parse(options + ("config" to yaml.replace("slurm", "sge"))) }
    }
}
