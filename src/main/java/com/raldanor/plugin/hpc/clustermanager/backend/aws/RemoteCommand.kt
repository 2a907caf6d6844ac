/*
 * Builds lists of shell command lines that, run in order in one shell session, assume an IAM role
 * with the AWS CLI, pull the temporary keys out of its JSON with sed, and run a base64-carried
 * script with those keys exported. Later lines read shell variables (credentials, accessKeyId,
 * scriptexitcode) set by earlier ones, so the list must not be reordered or split across shells. A
 * separate pair of methods wraps a script so its gzipped, base64 output is either printed after a
 * DIRECT marker or uploaded to S3 after an S3 marker. The other method reads that marker to
 * recover and decode the text.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.aws

import com.raldanor.common.utils.log.Log
import com.raldanor.plugin.hpc.clustermanager.backend.s3.S3Backend
import com.raldanor.plugin.hpc.common.base64decode
import com.raldanor.plugin.hpc.common.gunzip
import software.amazon.awssdk.arns.Arn
import java.util.Base64
import java.util.UUID

class RemoteCommand(
    val log: Log
) {

    /**
     * Creates the work directory and both temp files as the target user, then sources the
     * credentials file and runs the script in that user's shell; the exit code is captured before
     * the rm so the list ends with the script's status, not the cleanup's.
     */
    fun runScriptAsUserWithCredentials(
        script: String,
        user: String,
        workDir: String,
        roleArn: String,
        policy: String
    ): List<String> {
        // UUID-based names keep concurrent runs in the same workDir from sharing files; "c" marks
        // the credentials file and "s" the script.
        val tmpCredFileName = "c${UUID.randomUUID()}"
        val tmpScriptFileName = "s${UUID.randomUUID()}"
        // trimMargin drops everything up to each '|' and the trailing backslashes join the lines
        // into one CLI command; the policy JSON is wrapped in single quotes.
        val assumeRoleCommand = """
                 |aws sts assume-role --role-arn $roleArn \
                |--role-session-name ${roleSessionName()} \
                |--policy '$policy'
        """.trimMargin()
        // Each sed pattern only matches when the value is followed by a quote and a comma on the
        // same line, so if any field is not found the variable stays empty and the matching test
        // exits with status 1 before any file is written.
        return listOf(
            "sudo -u $user mkdir -p $workDir",
            "sudo -u $user touch $workDir/$tmpCredFileName",
            "sudo -u $user touch $workDir/$tmpScriptFileName",
            "sudo -u $user chmod u+x $workDir/$tmpScriptFileName",
            "credentials=$(${assumeRoleCommand})",
            "accessKeyId=\$(echo \"\${credentials}\" | sed -n -e 's/.*\"AccessKeyId\": \"\\(.*\\)\",.*/\\1/p')",
            "secretAccessKey=\$(echo \"\${credentials}\" | sed -n -e 's/.*\"SecretAccessKey\": \"\\(.*\\)\",.*/\\1/p')",
            "sessionToken=\$(echo \"\${credentials}\" | sed -n -e 's/.*\"SessionToken\": \"\\(.*\\)\",.*/\\1/p')",
            "[ -z \"\${accessKeyId}\" ] && exit 1",
            "[ -z \"\${secretAccessKey}\" ] && exit 1",
            "[ -z \"\${sessionToken}\" ] && exit 1",
            "echo \"export AWS_ACCESS_KEY_ID=\${accessKeyId} \" | sudo -u $user tee -a $workDir/$tmpCredFileName",
            "echo \"export AWS_SECRET_ACCESS_KEY=\${secretAccessKey} \" | sudo -u $user tee -a $workDir/$tmpCredFileName",
            "echo \"export AWS_SESSION_TOKEN=\${sessionToken} \" | sudo -u $user tee -a $workDir/$tmpCredFileName",
            "echo ${script.base64encode()} | base64 -d | sudo -u $user tee -a $workDir/$tmpScriptFileName",
            "sudo su $user -c 'source $workDir/$tmpCredFileName && $workDir/$tmpScriptFileName'",
            "scriptexitcode=$?",
            "sudo -u $user rm -f $workDir/$tmpCredFileName $workDir/$tmpScriptFileName",
            "exit \$scriptexitcode"
        )
    }

    /**
     * Writes the credential exports and the decoded script into one file, so running that file
     * gives the script the keys without a separate source step; the file is created inside a
     * subshell with umask 077, which restricts it to the owner without changing the umask of the
     * outer shell.
     */
    fun runScriptWithCredentials(
        script: String,
        roleArn: String,
        policy: String
    ): List<String> {
        val tmpScriptFileName = "s${UUID.randomUUID()}"
        val assumeRoleCommand = """
                 |aws sts assume-role --role-arn $roleArn \
                |--role-session-name ${roleSessionName()} \
                |--policy '$policy'
        """.trimMargin()
        // Kept as literal shell text so TMPDIR is expanded on the remote host, falling back to
        // /tmp when it is unset or empty.
        val workDir = "\"\${TMPDIR:-/tmp}\""
        return listOf(
            "credentials=$(${assumeRoleCommand})",
            "accessKeyId=\$(echo \"\${credentials}\" | sed -n -e 's/.*\"AccessKeyId\": \"\\(.*\\)\",.*/\\1/p')",
            "secretAccessKey=\$(echo \"\${credentials}\" | sed -n -e 's/.*\"SecretAccessKey\": \"\\(.*\\)\",.*/\\1/p')",
            "sessionToken=\$(echo \"\${credentials}\" | sed -n -e 's/.*\"SessionToken\": \"\\(.*\\)\",.*/\\1/p')",
            "[ -z \"\${accessKeyId}\" ] && exit 1",
            "[ -z \"\${secretAccessKey}\" ] && exit 1",
            "[ -z \"\${sessionToken}\" ] && exit 1",
            "(umask 077 && touch $workDir/$tmpScriptFileName)",
            "echo \"export AWS_ACCESS_KEY_ID=\${accessKeyId} \" >> $workDir/$tmpScriptFileName",
            "echo \"export AWS_SECRET_ACCESS_KEY=\${secretAccessKey} \" >> $workDir/$tmpScriptFileName",
            "echo \"export AWS_SESSION_TOKEN=\${sessionToken} \" >> $workDir/$tmpScriptFileName",
            "echo ${script.base64encode()} | base64 -d >> $workDir/$tmpScriptFileName",
            "chmod +x $workDir/$tmpScriptFileName",
            "$workDir/$tmpScriptFileName",
            "scriptexitcode=$?",
            "rm -f $workDir/$tmpScriptFileName",
            "exit \$scriptexitcode"
        )
    }

    // Uploads the compressed output to S3 when it is too long to be returned directly
    fun fallbackOutputToS3(script: String, bucketArn: String, key: String, maxLength: Int): List<String> =
        listOf(
            "output=$(${script} | gzip | base64)",
            "if [ \${#output} -gt ${maxLength - 10} ]",
            "then echo \${output} | aws s3 cp - s3://${Arn.fromString(bucketArn).resourceAsString()}/${key}",
            "echo \"${OutputType.S3.name}\"",
            "echo \"${bucketArn}\"",
            "echo \"${key}\"",
            "else echo \"${OutputType.DIRECT.name}\"; echo \"\${output}\"",
            "fi"
        )

    /**
     * The first line picks the OutputType and the rest become its options, e.g. "DIRECT\nH4sI..."
     * gives DIRECT with options ["H4sI..."]; empty output yields the single line "", which find
     * rejects with IllegalArgumentException.
     */
    fun parseOutputWithFallbackToS3(output: String, s3Backend: S3Backend): String? =
        output.lines().let { lines ->
            OutputType.find(lines.firstOrNull()).let { t ->
                val options = lines.subList(1, lines.size)
                // The when covers both sealed objects, so no else branch is needed; only S3.parse
                // can yield null, in which case decoding is skipped and null is returned.
                when (t) {
                    OutputType.DIRECT -> OutputType.DIRECT.parse(options)
                    OutputType.S3 -> OutputType.S3.parse(options, s3Backend)
                }?.decodeOutput()
            }
        }

    @Suppress("ClassName")
    sealed class OutputType {

        companion object {
            /**
             * Compares the trimmed marker with each sealed subclass's simple name; a null or
             * unknown name throws, and objectInstance is non-null because both subclasses are
             * objects.
             */
            fun find(name: String?): OutputType =
                OutputType::class.sealedSubclasses
                    .firstOrNull { it.simpleName == name?.trim() }
                    ?.objectInstance ?: throw IllegalArgumentException("Unrecognized output type $name")
        }

        /**
         * Holds "DIRECT" or "S3", the same text fallbackOutputToS3 echoes as the marker line.
         */
        val name = this::class.simpleName

        object DIRECT: OutputType() {
            /**
             * Rejoins the remaining lines with newlines so the base64 payload is passed on as
             * printed.
             */
            fun parse(options: List<String>) =
                options.joinToString("\n")
        }
        object S3: OutputType() {
            /**
             * Expects the bucket ARN on the first option line and the key on the second; fewer
             * than two lines or a blank entry throws, and any further lines are ignored.
             */
            fun parse(options: List<String>, s3Backend: S3Backend): String? =
                with(
                    options.let {
                        if (it.size < 2) {
                            throw IllegalArgumentException("Non parseable options for S3 fallback: $options")
                        }
                        it[0] to it[1]
                    }
                ) {
                    if (this.first.isBlank()) {
                        throw IllegalArgumentException("Non parseable options for S3 fallback: $options")
                    } else if (this.second.isBlank()) {
                        throw IllegalArgumentException("Non parseable options for S3 fallback: $options")
                    }
                    s3Backend.readTextAndDelete(this.first, this.second)
                }
        }
    }

    /**
     * Reverses the remote "gzip | base64" pipe.
     */
    private fun String.decodeOutput() =
        this.base64decode().gunzip()

    /**
     * Kotlin's toByteArray uses UTF-8; base64 lets a script with quotes or newlines travel inside
     * a single echo line.
     */
    private fun String.base64encode() =
        Base64.getEncoder().encodeToString(this.toByteArray())

    private fun randomUUID(): String = UUID.randomUUID().toString()

    /**
     * A fresh UUID per call gives every assume-role invocation a distinct session name.
     */
    private fun roleSessionName() = "ef-hpcc-${randomUUID()}"
}
