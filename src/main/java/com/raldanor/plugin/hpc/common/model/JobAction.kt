/*
 * Lists the actions that can be taken on a job, including NO_ACTION.
 */
package com.raldanor.plugin.hpc.common.model

enum class JobAction {
    HISTORY, HOLD, KILL, OUTPUT, VIEW_DETAILS, RELEASE, NO_ACTION
}
