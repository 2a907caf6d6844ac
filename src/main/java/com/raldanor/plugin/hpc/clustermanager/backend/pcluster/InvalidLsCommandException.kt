/*
 * Builds an exception whose message lists the reason, the command and an optional detail message,
 * each under its own label.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

/**
 * Exception raised for errors related to "ls" command invalid
 */
@Suppress(
    "MaxLineLength",
    "RedundantExplicitType",
    "RedundantVisibilityModifier"
)
/**
 * A null message shows as the text null, while the default empty string leaves the last line
 * blank.
 */
class InvalidLsCommandException(
    reason: String,
    command: String,
    message: String? = ""
) : Exception(
    """
                                    |$reason
                                    |Command:
                                    |$command
                                    |Exception message:
                                    |$message
                                    |""".trimMargin(),
)
