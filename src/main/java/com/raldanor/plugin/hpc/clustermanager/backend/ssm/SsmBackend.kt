package com.raldanor.plugin.hpc.clustermanager.backend.ssm

import com.raldanor.common.utils.log.Log
import com.raldanor.plugin.hpc.clustermanager.backend.ShellCommand
import com.raldanor.plugin.hpc.clustermanager.backend.aws.TemporaryCredentialsProvider
import com.raldanor.plugin.hpc.common.api.PluginContainer
import java.time.Duration
import java.util.stream.Collectors
import software.amazon.awssdk.core.retry.backoff.FixedDelayBackoffStrategy
import software.amazon.awssdk.core.waiters.WaiterOverrideConfiguration
import software.amazon.awssdk.http.SdkHttpFullResponse
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.ssm.SsmClient
import software.amazon.awssdk.services.ssm.model.Command
import software.amazon.awssdk.services.ssm.model.CommandInvocationStatus
import software.amazon.awssdk.services.ssm.model.GetCommandInvocationRequest
import software.amazon.awssdk.services.ssm.model.GetCommandInvocationResponse
import software.amazon.awssdk.services.ssm.model.SendCommandRequest
import software.amazon.awssdk.services.ssm.model.StartSessionRequest

class SsmBackend(private val container: PluginContainer, private val connectionParams: SsmConnectionParams) {
	/**
	 * Executes a command on EC2 using SSM.
	 * @param commands command to be executed. All parameters should be be escaped.
	 */
	fun runCommand(vararg commands: String): String {
		val description = "runCommand"
		val start = System.currentTimeMillis()
		try {
            // Elapsed time is logged for both outcomes, and the original exception is rethrown
            // unchanged.
            val result = sendCommandAndWait(*commands)
			val elapsed = System.currentTimeMillis() - start
			log.debug("MONITORING: $description executed in $elapsed msec with outcome SUCCESS")
			return result
		} catch (ex: Exception) {
			val elapsed = System.currentTimeMillis() - start
			log.debug("MONITORING: $description executed in $elapsed msec with outcome FAILURE, exception ${ex::class} and error message ${ex.message}")
			throw ex
		}
	}

    /**
     * Executes a command on EC2 using SSM.
     * @param commands command to be executed. All parameters should be be escaped.
     */
    private fun runCommandInSession(vararg commands: String): String {
    	val request = StartSessionRequest.builder()
                .documentName("AWS-StartNonInteractiveCommand")
        		.target(connectionParams.instanceId)
                .parameters(mapOf("commands" to commands.asList()))
                .build()
        val response = client().use { it.startSession(request) }

        val sdkResponse = response.sdkHttpResponse() as SdkHttpFullResponse
        return when {
            sdkResponse.isSuccessful -> {
                val content = sdkResponse.content().get()
                // Output lines are joined with commas, not newlines.
                content.bufferedReader().lines().collect(Collectors.joining(","))
            }
            else -> throw RuntimeException()
        }
    }

	/**
	 * Executes a command on EC2 using SSM.
	 * @param commands commands to be executed. All parameters should be be escaped. each commands entry is an independent command and assumes
	 * non-piping between entries
	 */
	private fun sendCommandAndWait(vararg commands: String): String {
		// The command is sent before waiting, and its id is needed both to poll and to fetch
		// output on failure.
		val commandId = sendCommand(*commands).commandId()

		try {
			val getCommandInvocationWaiter = client().use {
				it.waiter()
					.waitUntilCommandExecuted(
						GetCommandInvocationRequest.builder()
							.instanceId(connectionParams.instanceId)
							.commandId(commandId)
							.build(),
						WaiterOverrideConfiguration.builder()
							.backoffStrategy(
								FixedDelayBackoffStrategy.create(Duration.ofMillis(500))
							)
							.build()
					)
			}

			// ifPresent rethrows a waiter exception. Its Unit result is ignored by let, which then
			// reads the matched response.
			return getCommandInvocationWaiter.matched()
				.exception()
				.ifPresent {
					log.error("sendCommandAndWait with commandId $commandId failed", it)
					throw it
				}
				.let {
					getCommandInvocationWaiter.matched()
						.response()
						.map(::parseCommandInvocationResponse)
						.map {
							// A final but unsuccessful status is thrown with the command's stderr
							// as the message.
							when {
								it.success -> it.output
								else -> {
									log.error("sendCommandAndWait with commandId $commandId failed with error ${it.error}")
									throw Exception(it.error)
								}
							}
						}
						.orElseThrow { Exception("sendCommandAndWait with commandId $commandId failed, no response found") }
				}
		} catch (e: Exception) {
			// The waiter fails when the command ends in a failure state: report the command output
			if (e.message?.startsWith("A waiter acceptor was matched and transitioned the waiter to failure state") == true) {
				val (_, output, error) = getCommandResult(commandId)
				log.error("Command with id $commandId failed with: $output $error")
				throw CommandFailureException(output, error, e)
			}
			throw e
		}
	}


    /**
     * Executes a command on EC2 using SSM.
     * @param commands command to be executed. All parameters should be be escaped.
     */
    private fun runCommandInCliSession(vararg commands: String): String {
        val credentialsProvider = credentialsProvider()

        // The single command is spliced into one quoted parameter string, so several entries
        // cannot be expressed here.
        if(commands.size != 1)
            throw IllegalArgumentException("command size must be 1")

        val commandToLaunch = commands[0]

        // The command sits inside double quotes within a single-quoted argument, so quotes in it
        // must already be escaped.
        val result = shellCommand().execBash(credentialsProvider.credentialsMap(),  """
            |unbuffer aws ssm start-session --target "${connectionParams.instanceId}" \
            |--document-name AWS-StartNonInteractiveCommand --parameters 'command="$commandToLaunch"' \
            |--region ${connectionParams.region}
        """.trimMargin())

        if (result.exitValue == 0) {
            // Parse SSM session output for command stdout
            val lines: List<String> = result.stdout.lines()

            // Keeps only the lines between the session banners. For example, with lines [header,
            // "a", "b", footer] this gives 0+1=1 until 3, so "a\nb". With no header it starts at
            // 0, and with no footer the range 0 until -1 is empty, which returns "".
            val indexOfHeader = lines.indexOfFirst { it.startsWith("Starting session with SessionId: ") } + 1
            val indexOfFooter = lines.indexOfLast { it.startsWith("Exiting session with sessionId: ") }

            return lines.slice(indexOfHeader until indexOfFooter).joinToString("\n")
        }
        else {
            throw Exception("""
                |SSM command failed
                |*** Stdout: ${result.stdout}
                |*** Stderr: ${result.stderr}
            """.trimMargin())
        }
    }

	data class CommandResult(
		val success: Boolean,
		val output: String,
		val error: String)

	private fun shellCommand() = ShellCommand


	/**
	 * Sends a command on EC2 using SSM.
	 * @param commands commands to be executed. All parameters should be be escaped. each commands entry is an independent command and assumes
	 * non-piping between entries
	 */
	fun sendCommand(vararg commands: String): Command =
		client().use {
            it.sendCommand(
                SendCommandRequest.builder()
                    .documentName("AWS-RunShellScript")
                    .instanceIds(connectionParams.instanceId)
                    .parameters(mapOf("commands" to commands.asList()))
                    .build()
            )
        }
		.command().also {
			log.debug("[SSM] Command [${it.commandId()}] sent")
		}

	/**
	 * Gets the result of a SSM command. Throws [InProgressException] if the command is in Delayed, Pending or InProgress state.
	 * @param commandId id of the sent command obtained by [sendCommand]
	 */
	@Throws(InProgressException::class)
	fun getCommandResult(commandId: String): CommandResult =
			client().use {
                it.getCommandInvocation(GetCommandInvocationRequest.builder()
                    .instanceId(connectionParams.instanceId)
                    .commandId(commandId)
                    .build()
                )
            }
			.let(::parseCommandInvocationResponse)

	private fun parseCommandInvocationResponse(commandInvocation: GetCommandInvocationResponse) =
		finalStatus(commandInvocation.status()).let { finalStatus ->
			when (finalStatus) {
				true ->
					CommandResult(
						success = (commandInvocation.status() == CommandInvocationStatus.SUCCESS),
						output = commandInvocation.standardOutputContent(),
						error = commandInvocation.standardErrorContent()
					)
				false -> throw InProgressException()
				else -> throw RuntimeException("SsmBackend.getCommandResult(): Unknown status ${commandInvocation.statusAsString()}")
			}
    	}

	/**
	 * Returns true for final statuses, false while the command is still running, and null for any
	 * other status, which makes the caller throw.
	 */
	private fun finalStatus(status: CommandInvocationStatus): Boolean? {
		arrayOf(
			CommandInvocationStatus.SUCCESS, CommandInvocationStatus.CANCELLED, CommandInvocationStatus.CANCELLING,
			CommandInvocationStatus.TIMED_OUT, CommandInvocationStatus.FAILED)
			.toList()
			.run { if (this.contains(status)) return true }


		arrayOf(CommandInvocationStatus.DELAYED, CommandInvocationStatus.PENDING, CommandInvocationStatus.IN_PROGRESS)
			.toList()
			.run { if (this.contains(status)) return false }

		return null
	}

	/**
	 * Each call builds a new client, and every caller closes it with use, so no client is shared
	 * between calls.
	 */
	private fun client() =
		SsmClient.builder()
			.credentialsProvider(credentialsProvider())
			.region(Region.of(connectionParams.region))
			.build()

	private fun credentialsProvider() =
		TemporaryCredentialsProvider(container, connectionParams.profileName, connectionParams.region, connectionParams.ssmRoleArn)

	private val log: Log
		get() = container.log()
}
