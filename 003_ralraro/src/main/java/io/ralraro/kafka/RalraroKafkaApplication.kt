/*
 * Starts the command-line program: it loads a logging configuration that sets the ConsoleHandler
 * level to FINE, installs a default uncaught-exception handler, then runs RalraroKafkaCommand
 * through picocli with the given arguments and exits the JVM with the code that execute returns.
 */
package io.ralraro.kafka

import io.ralraro.core.utilities.UncaughtExceptionHandler
import io.ralraro.kafka.command.RalraroKafkaCommand
import picocli.CommandLine
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Properties
import java.util.logging.LogManager
import kotlin.system.exitProcess

class RalraroKafkaApplication {
    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            configureLogging()
            Thread.setDefaultUncaughtExceptionHandler(UncaughtExceptionHandler())

            exitProcess(
                CommandLine(RalraroKafkaCommand())
                    .execute(*args)
            )
        }

        private fun configureLogging() {
            val logManager = LogManager.getLogManager()
            val property = Properties()

            property.setProperty("java.util.logging.ConsoleHandler.level", "FINE")

            val outputStream = ByteArrayOutputStream(512)
            // The properties are written to bytes because readConfiguration takes a stream; it
            // resets the existing logging configuration before reading this single property.
            property.store(outputStream, "No comment")

            val inputStream = ByteArrayInputStream(outputStream.toByteArray())
            logManager.readConfiguration(inputStream)
        }
    }
}
