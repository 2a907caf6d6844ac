/*
 * Builds IAM session policies that limit S3 access to chosen key prefixes in one bucket. Put
 * policies grant s3:PutObject on objects under each prefix. Get/delete policies pair an
 * s3:ListBucket statement, conditioned on s3:prefix, with GetObject and DeleteObject on those
 * objects. The Document methods return PolicyDocument objects, and their String counterparts
 * serialise them with toJson. The single-object variant instead writes its JSON by hand for one
 * exact key.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.clustermanager.backend.aws.PolicyDocument
import com.raldanor.plugin.hpc.clustermanager.backend.aws.PolicyEffect
import com.raldanor.plugin.hpc.clustermanager.backend.aws.PolicyStatement

class S3SessionPoliciesProvider {

    fun createS3PutObjectSessionPolicyDocument(bucketArn: String, vararg paths: String): PolicyDocument {

        val statement = PolicyStatement(
            PolicyEffect.Allow,
            listOf("s3:PutObject"),
            resource = paths.map { "${bucketArn}/$it/*" }
        ).apply {
            sid = "AllowAllS3ActionsInUserFolder"
        }

        return PolicyDocument(statement = listOf(statement))
    }

    /**
     * Create an S3 session policy document, for a job job/user id pair
     */
    fun createS3PutObjectSessionPolicy(bucketArn: String, vararg paths: String): String {
        // The spread operator forwards the vararg paths unchanged.
        return createS3PutObjectSessionPolicyDocument(bucketArn, *paths).toJson()
    }

    fun createS3GetDeleteObjectSessionPolicyDocument(bucketArn: String, vararg paths: String): PolicyDocument {
        // TODO change to json templates instead of code instead
        return PolicyDocument(
            statement = listOf(
                PolicyStatement(
                    PolicyEffect.Allow,
                    listOf("s3:ListBucket"),
                    conditions = Pair("StringLike", Pair("s3:prefix", paths.toList())),
                    resource = listOf(bucketArn)
                ),
                PolicyStatement(
                    PolicyEffect.Allow,
                    listOf("s3:GetObject", "s3:DeleteObject"),
                    resource = paths.map { "${bucketArn}/$it/*" }
                )
            )
        )
    }

    fun createS3GetDeleteObjectSessionPolicy(bucketArn: String, vararg paths: String): String {
        return createS3GetDeleteObjectSessionPolicyDocument(bucketArn, *paths).toJson()
    }

    fun createS3GetDeleteSingleObjectSessionPolicy(bucketArn: String, key: String): String {
        // TODO change to json templates instead of code instead
        return """
         {
           "Version": "2012-10-17",
           "Statement": [
             { 
               "Effect": "Allow",
               "Action": ["s3:ListBucket"],
               "Resource": ["$bucketArn"],
               "Condition": {
                 "StringLike": {
                      "s3:prefix": "${key}"
                 }
               }
             },
             {
               "Effect": "Allow",
               "Action": [
                    "s3:GetObject",
                    "s3:DeleteObject"
               ],
               "Resource": ["$bucketArn/${key}"]
             }
           ]
         }
        """.trimIndent()
    }
}
