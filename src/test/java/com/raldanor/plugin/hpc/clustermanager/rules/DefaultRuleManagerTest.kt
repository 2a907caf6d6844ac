package com.raldanor.plugin.hpc.clustermanager.rules

import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.api.Storage
import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.common.model.ClusterRuleData
import com.raldanor.plugin.hpc.common.model.ClusterState
import com.raldanor.plugin.hpc.common.remoteuser.LocalUserAsRemoteUserMapper
import com.raldanor.plugin.hpc.fake
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

/**
 * Rule ids name their factory: "StoredRules/<rule id>" and "ExistingClusterRules/<cluster id>".
 */
class DefaultRuleManagerTest {
    private val acl = AclData(AclData.AclPriority.ALLOW, listOf("admin-only"))
    private fun cluster(id: String, state: ClusterState) =
        ClusterData(id, "Cluster $id", state, "mock", "SLURM", listOf("q1"), acl, LocalUserAsRemoteUserMapper())

    private val storage: Storage = fake { name, a ->
        when (name) {
            "listRules" -> listOf(ClusterRuleData("r1", "Rule 1", "some.Rule", acl, "{}"))
            "listClusters" -> listOf(cluster("c1", ClusterState.READY), cluster("c2", ClusterState.STOPPED))
            "findCluster" -> cluster(a[0] as String, ClusterState.READY)
            else -> throw UnsupportedOperationException(name)
        }
    }
    private val container: PluginContainer = fake { name, _ -> if (name == "storage") storage else throw UnsupportedOperationException(name) }

    @Test
    fun listsAndFindsRulesByFactoryAndId() {
        val rules = DefaultRuleManager(container)
        // clusters that do not accept jobs give no rule
        assertEquals(mapOf("StoredRules/r1" to ("Rule 1" to acl), "ExistingClusterRules/c1" to ("Cluster c1" to acl)), rules.listRules())
        assertEquals("c1", rules.findRule("ExistingClusterRules/c1").findCluster(container).id)
        assertThrows(IllegalArgumentException::class.java) { rules.findRule("UnknownRules/c1") }
        assertThrows(IllegalArgumentException::class.java) { rules.findRule("c1") }
    }
}
