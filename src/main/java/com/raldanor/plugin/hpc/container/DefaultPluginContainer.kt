/*
 * Builds the HPC plugin's service graph from a scriptlet environment and hands each piece out
 * through the PluginContainer accessors. All the work happens in the property initializers, which
 * run top to bottom at construction. The order is the log, the shared storage connection, the
 * managers that receive this container, the scriptlet-backed spooler and service adapters, the
 * environment snapshot and the current user. The accessors only return fields built there, so
 * every call after construction sees the same instances.
 */
package com.raldanor.plugin.hpc.container

import com.raldanor.common.strategy.scriptlet.Configuration
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment
import com.raldanor.common.utils.log.Log
import com.raldanor.plugin.hpc.applicationmanager.DefaultApplicationManager
import com.raldanor.plugin.hpc.clustermanager.DefaultClusterManager
import com.raldanor.plugin.hpc.clustermanager.backend.DefaultHpcBackendFactory
import com.raldanor.plugin.hpc.clustermanager.rules.DefaultRuleManager
import com.raldanor.plugin.hpc.common.api.ApplicationManager
import com.raldanor.plugin.hpc.common.api.ClusterManager
import com.raldanor.plugin.hpc.common.api.HpcBackendFactory
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.api.ServiceExecutor
import com.raldanor.plugin.hpc.common.api.SpoolerManager
import com.raldanor.plugin.hpc.common.api.Storage
import com.raldanor.plugin.hpc.storage.mybatis.MyBatisStorage
import java.io.Closeable

class DefaultPluginContainer(
    val raldanor: ScriptletEnvironment
): Closeable, PluginContainer {

    private val log = raldanor
        .getLog("hpc")
        .getLog("hpc")

    /**
     * MyBatisStorage is an object, so init configures one shared instance with the database URL,
     * user, password and driver from configuration; constructing a second container runs init on
     * it again.
     */
    private val storage: MyBatisStorage = MyBatisStorage
        .apply {
            init(
                log,
                raldanor.configuration.getSetting(Configuration.Setting.EF_DB_URL),
                raldanor.configuration.getSetting(Configuration.Setting.EF_DB_USER_NAME),
                raldanor.configuration.getSetting(Configuration.Setting.EF_DB_USER_PASSWORD),
                raldanor.configuration.getSetting(Configuration.Setting.EF_DB_DRIVER)
            )
        }

    /**
     * These constructors receive this while properties declared further down are still unset, so
     * during construction they can rely only on log and storage; moving a declaration changes what
     * they see.
     */
    private val backendFactory: DefaultHpcBackendFactory = DefaultHpcBackendFactory(this)

    private val ruleManager: DefaultRuleManager = DefaultRuleManager(this)

    private val clusterManager: DefaultClusterManager = DefaultClusterManager(this, ruleManager)

    private val applicationManager: DefaultApplicationManager = DefaultApplicationManager(this)

    private val spoolerManager: ScriptletSpoolerManager = ScriptletSpoolerManager(raldanor)

    private val serviceExecutor: ScriptletServiceExecutor = ScriptletServiceExecutor(raldanor)

    /**
     * Copies every property name and value once, so later changes to raldanor.environment do not
     * show up in environment().
     */
    private val environment = raldanor.environment
        .stringPropertyNames()
        .associateWith { raldanor.environment.getProperty(it) }

    override fun close() {
        // nothing to close
    }

    override fun clusterManager(): ClusterManager {
        return clusterManager
    }

    override fun backendFactory(): HpcBackendFactory {
        return backendFactory
    }

    override fun applicationManager(): ApplicationManager {
        return applicationManager
    }
    override fun spoolerManager(): SpoolerManager {
        return spoolerManager
    }

    override fun storage(): Storage {
        return storage
    }

    override fun serviceExecutor(): ServiceExecutor {
        return serviceExecutor
    }

    /**
     * A missing EF_USER aborts construction with IllegalArgumentException, but storage init and
     * the managers above have already run by then.
     */
    private val currentUser: String = raldanor.environment.getProperty("EF_USER") ?: throw IllegalArgumentException("EF_USER should not be null")

    override fun currentUser(): String {
        return currentUser
    }

    override fun environment(): Map<String, String> {
        return environment
    }
    override fun log(): Log {
        return log
    }

}
