package com.raldanor.plugin.hpc.clustermanager.backend

import java.io.InputStream

object ShellCommand {
    /**
     * Execute a bash command
     * @return stdout, stderr and exit code of the command
     */
    fun execBash(env: Map<String, String> = emptyMap(), cmd: String) =
        exec(env, "bash", "-c", cmd)

    /**
     * Execute a command
     * @return stdout, stderr and exit code of the command
     */
    fun exec(env: Map<String, String> = emptyMap(), vararg cmd: String): ShellCommandResult {
        val pb = ProcessBuilder()
        // These entries add to or replace the inherited environment.
        pb.environment().putAll(env)

        val process = pb
            .command(*cmd)
            .start()
        var stderr = ""
        // Reads stderr on its own thread while this one reads stdout; reading them one after the
        // other could block once the process fills the unread pipe.
        val errReader = Thread { stderr = process.errorStream.readText() }.apply { start() }
        val stdout = process.inputStream.readText()
        // join makes the thread's write to stderr visible here.
        errReader.join()
        process.waitFor()

        // exitValue would throw IllegalThreadStateException if waitFor had not returned first.
        return ShellCommandResult(
            stdout,
            stderr,
            process.exitValue()
        )
    }

    /**
     * Execute an asynchronous command without waiting for it
     */
    fun execAsync(env: Map<String, String> = emptyMap(), vararg cmd: String) {
        val pb = ProcessBuilder()
        pb.environment().putAll(env)

        pb
            .command(*cmd)
            .start()
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it
     */
    private fun InputStream.readText(): String =
        use { it.buffered().bufferedReader().readText() }
}
