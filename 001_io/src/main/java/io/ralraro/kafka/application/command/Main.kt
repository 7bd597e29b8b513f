/*
 * Runs the picocli command on the arguments and exits with its exit code.
 */
package io.ralraro.kafka.application.command

import picocli.CommandLine
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    exitProcess(CommandLine(RalraroKafkaCommand()).execute(*args))
}
