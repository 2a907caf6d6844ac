/*
 * Carries the inputs given for one application, tied to a rule id and owner.
 */
package com.raldanor.plugin.hpc.common.model

data class ApplicationInput(
        val ruleId: String,
        val owner: String,
        val spooler: SpoolerInputData,
        val job: JobInputData,
        val environment: Map<String, String>)
