/*
 * Derives one overall spooler state from the application states and, when present, the job
 * statuses. Any application error takes priority over everything else. Next, if anything was
 * submitted or completed, the job statuses are folded into a single state. Otherwise the result is
 * Waiting.
 */
package com.raldanor.plugin.hpc.common.model

import com.raldanor.common.utils.log.Log

/**
 * JobSpooler state
 */
enum class SpoolerStatus {
    /**
     * Processing_with_failed means some part has failed while other parts are still running or
     * pending.
     */
    Waiting, Processing, Processing_with_failed, Completed, Failed, Unknown;

    companion object {

        /**
         * Compute Spooler status based on the application states and, once applications are submitted or completed, on the job statuses
         */
        fun from(log: Log, applicationStates: List<ApplicationState>, jobStatuses: List<EfJobStatus>? = null): SpoolerStatus =
            when {
                // For example, [ERROR, COMPLETED] gives Failed, but [ERROR, SUBMITTED] gives
                // Processing_with_failed because work is still outstanding.
                applicationStates.any { it == ApplicationState.ERROR } ->
                    if (applicationStates.all { it in listOf(ApplicationState.ERROR, ApplicationState.COMPLETED) }) Failed
                    else Processing_with_failed
                // An empty applicationStates list matches neither branch and falls through to
                // Waiting.
                applicationStates.any { it in listOf(ApplicationState.SUBMITTED, ApplicationState.COMPLETED) } ->
                    if (jobStatuses.isNullOrEmpty()) Processing
                    else jobStatuses.evaluateJobs(log)

                else -> Waiting
            }

        /**
         * Aggregate a list of job statuses into a single global status
         */
        private fun List<EfJobStatus>.evaluateJobs(log: Log): SpoolerStatus =
            fold(Unknown) { aggregator, status ->
                when (status) {

                    // The fold starts at Unknown, and each job status moves Unknown to a concrete
                    // state. Since empty lists never reach the fold, it never returns Unknown. A
                    // Done job does not clear an earlier Failed.
                    EfJobStatus.Done -> when (aggregator) {
                        Unknown -> Completed
                        Waiting -> Processing
                        Completed, Processing, Failed, Processing_with_failed -> aggregator
                    }

                    // For example, [Done, Pending] gives Completed and then Processing. A Pending
                    // job alone gives Waiting.
                    EfJobStatus.Pending -> when (aggregator) {
                        Unknown -> Waiting
                        Completed -> Processing
                        Failed -> Processing_with_failed
                        Waiting, Processing, Processing_with_failed -> aggregator
                    }

                    // These intermediate or unclear job states all count as still in progress.
                    EfJobStatus.Running, EfJobStatus.Suspended, EfJobStatus.Unknown, EfJobStatus.Interrupted -> when (aggregator) {
                        Completed, Unknown, Waiting -> Processing
                        Failed -> Processing_with_failed
                        Processing, Processing_with_failed -> aggregator
                    }

                    // A Zombie job always yields Processing_with_failed, whatever came before it.
                    EfJobStatus.Zombie -> when (aggregator) {
                        Unknown, Processing, Waiting, Completed, Failed -> Processing_with_failed
                        Processing_with_failed -> aggregator
                    }

                    // For example, [Done, Exit] gives Completed and then Failed. [Pending, Exit]
                    // gives Processing_with_failed.
                    EfJobStatus.Expired, EfJobStatus.Exit -> when (aggregator) {
                        Unknown, Completed -> Failed
                        Processing, Waiting -> Processing_with_failed
                        Failed, Processing_with_failed -> aggregator
                    }
                }
            }
    }
}
