/*
 * Implements an AWS SDK credentials provider that returns temporary credentials for roleArn,
 * optionally narrowed by policy, by calling STS assume-role. The STS client making that call
 * authenticates with either the EC2 instance profile or a named local profile, chosen from two
 * boolean options in the container environment. Clients are kept in a companion map keyed by
 * profile name and region, so every instance with the same pair reuses one client. Each
 * resolveCredentials call builds a fresh assume-role provider, resolves once and closes it;
 * credentialsMap turns the result into environment variables.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.aws

import com.raldanor.plugin.hpc.common.HpcConfigOptions.HpcBooleanConfigOptions
import com.raldanor.plugin.hpc.common.api.PluginContainer
import software.amazon.awssdk.auth.credentials.AwsCredentials
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials
import software.amazon.awssdk.auth.credentials.InstanceProfileCredentialsProvider
import software.amazon.awssdk.auth.credentials.ProfileCredentialsProvider
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.sts.StsClient
import software.amazon.awssdk.services.sts.auth.StsAssumeRoleCredentialsProvider
import software.amazon.awssdk.services.sts.model.AssumeRoleRequest
import java.io.Closeable
import kotlin.random.Random

/**
 * This Class provides a simple way to assume a role to get temporary credentials using the AWS SDK
 *
 * When running on EC2 with the instance profile option enabled, the role is assumed with the
 * instance profile identity, otherwise with the named local AWS profile.
 */
class TemporaryCredentialsProvider(
    private val container: PluginContainer,
    private val profileName: String,
    private val region: String,
    private val roleArn: String,
    private val policy: String? = null
) : AwsCredentialsProvider {

    /**
     * Data-class equality over profile name and region only; roleArn and policy travel in each
     * request, so they need not be part of the key.
     */
    data class CredentialsKey(
        private val profileName: String,
        private val region: String
    )

    companion object {
        /**
         * Shared by all instances in the process; no code shown here removes entries.
         */
        private val cache = mutableMapOf<CredentialsKey, StsClient>()
    }
    /**
     * The session name is "ef-hpcc-" plus a random number from 0 to 99999; use closes the
     * assume-role provider right after the single resolve.
     */
    override fun resolveCredentials(): AwsCredentials =
        StsAssumeRoleCredentialsProvider.builder().stsClient(
            cachedStsClient {
                stsClient(assumeRoleCredentialsProvider())
            }
        ).refreshRequest(
            AssumeRoleRequest.builder()
                .roleSessionName("ef-hpcc-${Random.nextInt(0, 100000)}")
                .roleArn(roleArn)
                .policy(policy)
                .build()
        ).build().use { it.resolveCredentials() }

    /**
     * computeIfAbsent runs f only the first time a key is seen; the lambda passed by
     * resolveCredentials ignores the key and builds from this instance's fields.
     */
    private fun cachedStsClient(f: (CredentialsKey) -> StsClient): StsClient =
        cache.computeIfAbsent(
            CredentialsKey(profileName, region),
            f
        )

    /**
     * The cast expects session credentials, which carry the token; any other credentials type
     * throws ClassCastException, and the keys match the variable names the AWS CLI reads.
     */
    fun credentialsMap() =
        (resolveCredentials() as AwsSessionCredentials).let {
            mapOf<String, String>(
                "AWS_ACCESS_KEY_ID" to it.accessKeyId(),
                "AWS_SECRET_ACCESS_KEY" to it.secretAccessKey(),
                "AWS_SESSION_TOKEN" to it.sessionToken()
            )
        }

    /**
     * The instance profile is used only when both options are true; otherwise the named profile is
     * used, and either provider is wrapped so it can be closed.
     */
    private fun assumeRoleCredentialsProvider() =
        if (runningOnEC2() && useInstanceRole()) {
            container.log().debug(
                "RunningOnEC2=${runningOnEC2()} && useInstanceRole=${useInstanceRole()}: Using " +
                        "InstanceProfile identity to assume role and create session credentials"
            )
            instanceProfileCredentialsProvider()
        } else {
            container.log().debug(
                "RunningOnEC2=${runningOnEC2()} && useInstanceRole=${useInstanceRole()}: Using local " +
                        "AWS Profile to assume role and create session credentials."
            )
            profileCredentialsProvider()
        }.let {
            CloseableAwsCredentialsProvider(it)
        }

    private fun stsClient(provider: CloseableAwsCredentialsProvider): StsClient =
        StsClient.builder()
            .credentialsProvider(provider)
            .region(Region.of(region)).build()

    /**
     * Delegates resolveCredentials unchanged and closes the wrapped provider only if it implements
     * Closeable.
     */
    class CloseableAwsCredentialsProvider(
        val p: AwsCredentialsProvider
    ) : AwsCredentialsProvider, Closeable {
        override fun close() {
            if (p is Closeable) {
                p.close()
            }
        }

        override fun resolveCredentials(): AwsCredentials =
            p.resolveCredentials()
    }

    private fun useInstanceRole() =
        HpcBooleanConfigOptions.HPCC_USE_INSTANCE_PROFILE.value(container.environment())

    private fun runningOnEC2() =
        HpcBooleanConfigOptions.EF_RUNNING_ON_EC2.value(container.environment())

    private fun instanceProfileCredentialsProvider() =
        InstanceProfileCredentialsProvider.create()

    /**
     * The SDK resolves profileName from the local AWS config and credentials files.
     */
    private fun profileCredentialsProvider() =
        ProfileCredentialsProvider.create(profileName)
}
