package com.raldanor.plugin.hpc.clustermanager.backend.aws

import com.google.gson.annotations.SerializedName

/**
 * A statement of a [PolicyDocument]; [conditions] is an (operator, (key, values)) pair.
 */
class PolicyStatement(
    @SerializedName("Effect") val effect: PolicyEffect,
    @SerializedName("Action") val action: List<String>,
    conditions: Pair<String, Pair<String, List<String>>>? = null,
    @SerializedName("Resource") val resource: List<String>
) {
    @SerializedName("Sid") var sid: String? = null
    /**
     * (op, (key, [v])) becomes {op: {key: [v]}}. conditions is only a parameter, so only this
     * field is serialized.
     */
    @SerializedName("Condition") val condition = conditions?.let { (operator, condition) -> mapOf(operator to mapOf(condition)) }
}
