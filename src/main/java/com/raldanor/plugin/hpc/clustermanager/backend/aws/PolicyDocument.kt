package com.raldanor.plugin.hpc.clustermanager.backend.aws

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * An IAM policy document, such as the session policies passed to STS AssumeRole.
 */
class PolicyDocument(
    @SerializedName("Statement") val statement: List<PolicyStatement>,
    @SerializedName("Version") val version: String = "2012-10-17"
) {
    /**
     * Gson omits null fields by default, so an unset Sid or Condition is left out.
     */
    fun toJson(): String = Gson().toJson(this)
}
