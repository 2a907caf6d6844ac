package com.raldanor.plugin.hpc.common

import com.raldanor.common.utils.log.Log

/**
 * Writes the bash scripts run on the cluster's head node
 */
class Shell(private val log: Log) {

    /**
     * A bash script running the given command
     */
    fun generateBashCommandScript(command: String): String =
        "#!/bin/bash\n$command\n".also { log.debug("Generated bash script running: $command") }

    /**
     * A bash script exporting the environment variables accepted by the filter, then running the script at scriptPath
     */
    fun generateScriptWithEnv(scriptPath: String, env: Map<String, String>, filter: (Map.Entry<String, String>) -> Boolean): String =
        (listOf("#!/bin/bash") +
                env.entries.filter { it.key.matches(NAME) && filter(it) }.map { "export ${it.key}=${quote(it.value)}" } +
                "chmod +x ${quote(scriptPath)}" + quote(scriptPath))
            .joinToString("\n", postfix = "\n")

    /**
     * Wraps the value in single quotes for bash and turns each embedded quote into '\'' (close,
     * escaped quote, reopen), so the value stays literal: it's becomes 'it'\''s'.
     */
    private fun quote(value: String) = "'" + value.replace("'", "'\\''") + "'"

    private companion object {
        /**
         * Whole-string match; entries whose key is not a valid bash name are left out of the
         * script, not quoted.
         */
        val NAME = Regex("[A-Za-z_][A-Za-z0-9_]*")
    }
}
