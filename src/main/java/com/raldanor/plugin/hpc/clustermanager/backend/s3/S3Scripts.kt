package com.raldanor.plugin.hpc.clustermanager.backend.s3

import com.raldanor.common.utils.log.Log

/**
 * Collection of Bash commands used to copy data to/from Amazon S3
 */
class S3Scripts(
        private val log: Log,
        private val connectionParams: S3ConnectionParams)
{
    /**
     * Escaped so Kotlin leaves it alone; the shell expands it to TMPDIR, or /tmp when that is
     * unset or empty.
     */
    private val tmpdir: String = "\${TMPDIR:-/tmp}"

    // Wraps a value in single quotes so that the shell takes it literally
    private fun quote(value: String): String = "'" + value.replace("'", "'\\''") + "'"

    // Path of a file in the temporary directory, as a shell word
    private fun tmpPath(file: String): String = "\"$tmpdir\"/${quote(file)}"

    // Shell command removing a file from the temporary directory, if present
    private fun removeTmpFileCommand(file: String): String =
        tmpPath(file).let { "[ ! -e $it ] || rm -f $it" }

    /**
     * Copies a local directory to a directory on an S3 bucket where `from` is the local directory, `to` is the S3 folder and `fileName` is the local tar file to be used
     */
    fun copyFromLocalDirScript(from: String, to: String, fileName: String): String {
        // The trap command is quoted as one word so the archive is removed on every exit,
        // including when set -e aborts a step.
        return """
        |set -e;
        |trap ${quote(removeTmpFileCommand(fileName))} EXIT;
        |cd ${quote(from)}; 
        |tar --exclude='.[^/]*' -cvzf ${tmpPath(fileName)} '.'; 
        |aws s3 cp ${tmpPath(fileName)} ${quote("s3://${connectionParams.bucketName}/${to}/")}
        """.trimMargin()
    }

    /**
     * Copies files from an S3 bucket to a local directory where `from` is the S3 folder, `to` is the local directory and `fileName` is the local tar file to be used
     */
    fun copyToRemoteDirScript(from: String, to: String, fileName: String): String {
        // Copying into the temp directory keeps the object's name, matching tmpPath(fileName); set
        // -e means the S3 object is removed only after extraction succeeds.
        return """
        |set -e;
        |trap ${quote(removeTmpFileCommand(fileName))} EXIT;
        |aws s3 cp ${quote("s3://${connectionParams.bucketName}/${from}/${fileName}")} "${tmpdir}" ;
        |mkdir -p ${quote(to)};
        |tar -xzvf ${tmpPath(fileName)} -C ${quote(to)};
        |aws s3 rm ${quote("s3://${connectionParams.bucketName}/${from}/${fileName}")}
        |""".trimMargin()
    }

    /**
     * Copies a list of files from a remote directory to an S3 bucket where `fileNames` is a newline separated list of files in the remote directory, `from` is the remote directory, `to` is the S3 folder and `tar` is the local tar file to be used
     */
    fun copyFromRemoteDirScript(fileNames: String, from: String, to: String, tar: String): String {
        // Blank lines are dropped and each name is quoted separately, so names with spaces stay
        // single tar operands.
        return fileNames
                .lines()
                .filter { it.isNotEmpty() }
                .joinToString(" ") { quote(it) }
                .let {
                    """
            |set -e;
            |trap ${quote(removeTmpFileCommand(tar))} EXIT;
            |cd ${quote(from)};
            |tar --exclude='.[^/]*' -cvzf ${tmpPath(tar)} $it ;
            |aws s3 cp ${tmpPath(tar)} ${quote("s3://${connectionParams.bucketName}/${to}/")}
            |""".trimMargin()
                }
    }

    /**
     * Copies a file from an S3 bucket to a local directory where `fileName` is the name of the file to copy, `from` is the S3 folder and `to` is the local directory
     */
    fun copyToLocalScript(fileName: String, from: String, to: String): String {
        // Unlike copyToRemoteDirScript, this does not create `to`, so it must already exist.
        return """
        |set -e;
        |trap ${quote(removeTmpFileCommand(fileName))} EXIT;
        |aws s3 cp ${quote("s3://${connectionParams.bucketName}/${from}/${fileName}")} "${tmpdir}"; 
        |tar -xzvf ${tmpPath(fileName)} -C ${quote(to)}; 
        |aws s3 rm ${quote("s3://${connectionParams.bucketName}/${from}/${fileName}")}
        """.trimMargin()
    }

    /**
     * Removes a folder from an S3 bucket
     */
    fun removeFolderScript(folder: String): String {
        // The trailing slash limits the recursive delete to keys under that folder, not sibling
        // prefixes such as folder2.
        return """
        |set -e;
        |aws s3 rm --recursive ${quote("s3://${connectionParams.bucketName}/${folder}/")}
        """.trimMargin()
    }

    /**
     * Setups a file name given the service name and identifier
     */
    fun tarFileName(serviceName: String, identifier: String): String {
        // Example: ("svc", "42") gives "EF.svc.42.tar.gz".
        return "EF.${serviceName}.${identifier}.tar.gz"
    }
}
