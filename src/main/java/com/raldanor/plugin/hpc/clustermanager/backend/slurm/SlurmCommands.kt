/*
 * Builds Slurm shell command lines as strings for submitting, querying and controlling jobs,
 * partitions and nodes. Each builder puts an optional Slurm binary directory in front of the tool
 * and redirects stderr into stdout with 2>&1, so error text comes back in the output that callers
 * parse. Job id lists are joined with commas and must not be empty.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.slurm

object SlurmCommands {

    /**
     * Empty optional arguments become empty strings, which leave runs of spaces that the shell
     * ignores, and the script is fed on stdin. For example, queue "gpu" with no other options
     * gives "sbatch   --partition gpu ... -Jjob 2>&1 < script".
     */
    @Suppress("LongParameterList")
    fun submitJob(
        jobName: String,
        jobScriptPath: String,
        slurmBin: String? = null,
        workdir: String? = null,
        queue: String? = null,
        comment: String? = null,
        host: String? = null,
        submitOptions: String? = null,
        stdout: String? = null,
        stderr: String? = null
    ): String {
        val prefix = getPrefix(slurmBin)
        val chdir = if (workdir != null) "--chdir $workdir" else ""
        val partition = if (queue.isNullOrEmpty()) "" else "--partition $queue"
        val commentArg = if (comment.isNullOrEmpty()) "" else "--comment $comment"
        val hostArg = if (host.isNullOrEmpty()) "" else "--nodelist $host"
        val options = if (submitOptions.isNullOrEmpty()) "" else submitOptions.toString()
        val stdoutArg = if (stdout.isNullOrEmpty()) "" else "-o $stdout"
        val stderrArg = if (stderr.isNullOrEmpty()) "" else "-e $stderr"
        return "${prefix}sbatch $options $chdir $partition $commentArg $hostArg " +
                "$stdoutArg $stderrArg -J$jobName 2>&1 < $jobScriptPath"
    }

    fun jobInfo(slurmJobId: String? = null, slurmBin: String? = null): String {
        val prefix = getPrefix(slurmBin)
        // Without an id the query covers all jobs instead of one.
        val jobIdPart = if (slurmJobId != null) "-j $slurmJobId" else "--all"
        return "${prefix}squeue --noheader --states=all $jobIdPart --format=" +
                "'F=%F i=%i u=%u k=%k P=%P m=%m d=%d t=%t N=%N V=%V S=%S C=%C a=%a Z=%Z r=%r' 2>&1"
    }

    /**
     * Emits "PartitionName=...,PartitionState=..." lines, the state lines that
     * QueuesInfoParser.parse keys on.
     */
    fun queuesState(slurmBin: String? = null): String {
        val prefix = getPrefix(slurmBin)
        return "${prefix}sinfo --noheader --format='PartitionName=%R,PartitionState=%a' 2>&1"
    }

    /**
     * Emits "PartitionName=...,JobId=...,JobState=..." lines, which QueuesInfoParser.parse counts
     * per partition.
     */
    fun jobsStates(slurmBin: String? = null): String {
        val prefix = getPrefix(slurmBin)
        return "${prefix}squeue --noheader --states=all --format='PartitionName=%P,JobId=%A,JobState=%T' 2>&1"
    }

    fun jobKill(jobIds: List<String>, slurmBin: String? = null): String {
        val jobIdsString = getJobIdsString(jobIds)
        val prefix = getPrefix(slurmBin)
        return "${prefix}scancel $jobIdsString 2>&1"
    }

    fun jobHold(jobIds: List<String>, slurmBin: String? = null): String {
        val jobIdsString = getJobIdsString(jobIds)
        val prefix = getPrefix(slurmBin)
        return "${prefix}scontrol hold $jobIdsString 2>&1"
    }
    fun jobRelease(jobIds: List<String>, slurmBin: String? = null): String {
        val jobIdsString = getJobIdsString(jobIds)
        val prefix = getPrefix(slurmBin)
        return "${prefix}scontrol release $jobIdsString 2>&1"
    }

    fun hostsStates(slurmBin: String? = null): String {
        val prefix = getPrefix(slurmBin)
        return "${prefix}scontrol show nodes --all --oneliner 2>&1"
    }

    fun hostInfo(hostName: String, slurmBin: String? = null): String {
        val prefix = getPrefix(slurmBin)
        return "${prefix}scontrol show nodes $hostName --oneliner 2>&1"
    }
    /**
     * Looks up the job's StdOut path with scontrol and prints that file only when it is readable.
     * ${'$'} writes a literal dollar sign into the script, so the shell, not Kotlin, expands
     * _stdoutfile.
     */
    fun jobOutput(jobId: String, slurmBin: String? = null): String {
        val prefix = getPrefix(slurmBin)
        return """
            _stdoutfile=$(eval ${prefix}scontrol show jobs $jobId 2>&1 | grep 'StdOut=' | cut -d= -f2)
            [ -r "${'$'}{_stdoutfile}" ] && cat "${'$'}{_stdoutfile}"
        """.trimIndent()
    }

    /**
     * -X limits sacct to the job allocation and leaves out its steps.
     */
    fun jobHistory(jobId: String, slurmBin: String? = null): String {
        val prefix = getPrefix(slurmBin)
        return "${prefix}sacct -X -j $jobId 2>&1"
    }

    /**
     * For example, "/opt/slurm/bin" gives "/opt/slurm/bin/", while null leaves the shell to find
     * the tool on PATH.
     */
    private fun getPrefix(slurmBin: String?): String = if (slurmBin != null) "$slurmBin/" else ""
    /**
     * Throws IllegalArgumentException on an empty list; ["1","2"] becomes "1,2".
     */
    private fun getJobIdsString(jobIds: List<String>): String = if (jobIds.isNotEmpty()) jobIds
        .joinToString(",") else throw IllegalArgumentException("At least one job is required")
}
