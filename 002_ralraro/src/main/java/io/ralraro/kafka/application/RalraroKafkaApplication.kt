/*
 * Starts the picocli command-line tool: it sets auto usage width, forwards java.util.logging
 * output through JULForwarder and installs a default uncaught exception handler, then prints the
 * version banner before the command runs. With no arguments it only shows usage; otherwise it
 * executes the command and exits with its code.
 */
package io.ralraro.kafka.application

import io.ralraro.async.ralraro.kafka.JULForwarder
import io.ralraro.core.utilities.SystemExit
import io.ralraro.core.utilities.UncaughtExceptionHandler
import io.ralraro.kafka.cli.RalraroKafkaCommand
import picocli.CommandLine

class RalraroKafkaApplication {
    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            setUsageWidth()
            forwardJulLogs()

            Thread.setDefaultUncaughtExceptionHandler(UncaughtExceptionHandler())

            val commandLine = CommandLine(RalraroKafkaCommand())

            // Print the version banner unless the version flag was given
            var printVersion = true
            // Any one of the args equal to -V or --version suppresses the banner, so for example
            // "--version" alone skips it here.
            for (arg in args) {
                if (arg == "-V" || arg == "--version") {
                    printVersion = false
                    break
                }
            }

            if (printVersion) {
                commandLine.printVersionHelp(System.out)
                println()
            }

            // With empty args nothing executes and SystemExit is not called.
            if (args.isEmpty())
                commandLine.usage(System.out)
            else {
                // execute returns picocli's integer exit code, which is handed on to SystemExit.
                val result = commandLine.execute(*args)
                SystemExit.exitWith(result)
            }
        }

        private fun setUsageWidth() {
            System.setProperty("picocli.usage.width", "auto")
        }

        private fun forwardJulLogs() = JULForwarder.forward()
    }
}
