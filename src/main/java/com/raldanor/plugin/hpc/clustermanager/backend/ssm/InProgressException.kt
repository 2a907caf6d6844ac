/*
 * Unchecked exception that SsmAsyncTasks.check reads as "command still running".
 */
package com.raldanor.plugin.hpc.clustermanager.backend.ssm

class InProgressException : RuntimeException()
