/*
 * Reads one S3 object as UTF-8 text and then deletes it, using a client whose temporary
 * credentials are limited by a session policy to getting and deleting that single object. Each
 * call builds its own policy, credentials provider and client from the connection params' profile,
 * region and role ARN, and `use` closes the client when the block exits. A failed read propagates
 * to the caller. A failed delete is only logged, and the text already read is still returned.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.s3

import com.raldanor.plugin.hpc.clustermanager.backend.aws.TemporaryCredentialsProvider
import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.S3SessionPoliciesProvider
import com.raldanor.plugin.hpc.common.api.PluginContainer
import software.amazon.awssdk.arns.Arn
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.s3.S3Client
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest
import software.amazon.awssdk.services.s3.model.GetObjectRequest

/**
 * Interface to Amazon S3
 */
class S3Backend(
        private val container: PluginContainer,
        private val connectionParams: S3ConnectionParams)
{
    /**
     * A new client is built for every policy, so its credentials never reach beyond the one object
     * the caller names.
     */
    private fun client(policy: String): S3Client =
        S3Client
            .builder()
            .credentialsProvider(credentialsProvider(policy))
            .region(Region.of(connectionParams.region))
            .build()

    private fun credentialsProvider(policy: String): TemporaryCredentialsProvider {
        return TemporaryCredentialsProvider(
                container,
                connectionParams.profileName,
                connectionParams.region,
                connectionParams.roleArn,
                policy
        )
    }

    fun readTextAndDelete(bucketArn: String, key: String): String? {
        // The policy is created before the ARN is parsed. A bucket ARN that does not parse
        // therefore fails only when the bucket name is extracted, before any request is sent.
        val s3Policy = S3SessionPoliciesProvider().createS3GetDeleteSingleObjectSessionPolicy(bucketArn, key)
        return client(s3Policy).use { client ->
            val bucketName = Arn.fromString(bucketArn).resourceAsString()
            // The return exits through `use`, so the client is closed after both the get and the
            // delete. For an ARN such as arn:aws:s3:::my-bucket, the bucket name used here is
            // my-bucket.
            return client.getObjectAsBytes(
                    GetObjectRequest
                            .builder()
                            .bucket(bucketName)
                            .key(key)
                            .build())
                    .asByteArray()
                    .toString(Charsets.UTF_8)
                    .also { data ->
                        val log = container.log()
                        val message = "Failed to delete S3 object $key from bucket $bucketArn"
                        // The delete runs only after the object has been fully read into memory.
                        // It is kept in its own try, so a delete error cannot discard the data.
                        try {
                            client.deleteObject(DeleteObjectRequest.builder()
                                    .bucket(bucketName)
                                    .key(key)
                                    .build())
                        } catch (e: Exception) {
                            log.error(message, e)
                        }
                    }
        }
    }
}
