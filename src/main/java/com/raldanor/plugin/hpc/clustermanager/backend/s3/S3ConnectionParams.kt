package com.raldanor.plugin.hpc.clustermanager.backend.s3

/**
 * Information required to establish a connection to an S3 bucket
 */
interface S3ConnectionParams {

    /**
     * The AWS profile to use
     */
    val profileName: String

    /**
     * The AWS region where the bucket resides
     */
    val region: String

    /**
     * The name of the bucket
     */
    val bucketName: String

    /**
     * The owner role arn
     */
    val roleArn: String
}
