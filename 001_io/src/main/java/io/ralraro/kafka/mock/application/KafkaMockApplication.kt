/*
 * Starts the command-line Kafka mock: it switches java.util.logging console output to FINE,
 * installs a process-wide handler for uncaught exceptions, then hands the arguments to the picocli
 * root command and exits only when that command returns a non-zero code.
 */
package io.ralraro.kafka.mock.application

import io.ralraro.core.utilities.UncaughtExceptionHandler
import org.springframework.boot.autoconfigure.SpringBootApplication
import picocli.CommandLine
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Properties
import java.util.logging.LogManager
import kotlin.system.exitProcess

@SpringBootApplication
class KafkaMockApplication {
    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Logging is set up first so that anything logged while parsing or starting the
            // command already uses the FINE console level.
            configureLogging()

            Thread.setDefaultUncaughtExceptionHandler(UncaughtExceptionHandler())

            // a start that fails ends the process with its exit code; a started mock keeps it running
            CommandLine(RalraroKafkaCommand()).execute(*args).let { if (it != 0) exitProcess(it) }
        }

        /**
         * Builds a one-property logging configuration in memory instead of reading a file.
         */
        private fun configureLogging() {
            val logManager = LogManager.getLogManager()

            val properties = Properties()
            properties.setProperty("java.util.logging.ConsoleHandler.level", "FINE")

            val byteArrayOutputStream = ByteArrayOutputStream(512)
            val comment = "No comment"
            // store writes a comment line and a timestamp line before the property; both are
            // comment lines, so only the level setting is read back.
            properties.store(byteArrayOutputStream, comment)

            // readConfiguration resets the LogManager and loads only this stream, so the console
            // handler level is the single setting it applies.
            logManager.readConfiguration(ByteArrayInputStream(byteArrayOutputStream.toByteArray()))
        }
    }
}
