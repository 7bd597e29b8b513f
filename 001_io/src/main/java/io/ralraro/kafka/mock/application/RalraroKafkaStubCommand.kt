/*
 * Provides the stub subcommand, which starts a Kafka mock from AsyncAPI stub contracts and keeps
 * it running until a line is read from standard input. Paths come from the specification option
 * or, if none are given, from the stub contracts in the configuration file. Any failure is printed
 * and still reported as exit code 0.
 */
package io.ralraro.kafka.mock.application

import io.ralraro.async.mock.KafkaMock
import io.ralraro.core.configFileName as defaultConfigFileName
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.core.utilities.contractFilePathsFrom
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import java.io.File
import java.util.concurrent.Callable

@Command(name = "stub", mixinStandardHelpOptions = true)
class RalraroKafkaStubCommand : Callable<Int> {

    @Option(names = ["--port"], description = ["The port to bind to"], defaultValue = "9092")
    var port = 9092

    @Option(names = ["--specification"], description = ["The list of Kafka specifications"])
    var specifications: List<String> = mutableListOf()

    @Option(names = ["--config"], description = ["Configuration file name (ralraro.json by default)"])
    var configFileName: String? = null

    override fun call(): Int = try {
        println("Reached Stub")
        // The resolved list replaces the option value before it is passed to the mock.
        specifications = resolveContractPaths()

        KafkaMock.fromAsyncAPIFiles(specifications, kafkaPort = port).also {
            it.start()

            println("Kafka is now running.")
        }


        // Blocks until a line arrives; at end of input readLine returns null at once, so a closed
        // stdin lets call return immediately.
        readLine()
        0
    } catch (t: Throwable) {
        consoleLog(t)
        0
    }

    private fun resolveContractPaths(): List<String> =
        specifications.ifEmpty {
            logger.debug("No contractPaths specified. Using configuration file named $configFileName")
            defaultContractPaths()
        }

    /**
     * Reads stub contracts from the file named by the config option or from the shared default
     * name.
     */
    private fun defaultContractPaths() =
        contractFilePathsFrom(configFileName ?: defaultConfigFileName, ".ralraro") { it.stubContracts }.map {
            it.path
        }

    // Renders a data file path indented for listing.
    private object IndentedDataFilePath : Function1<File, CharSequence> {
        override fun invoke(file: File): CharSequence = file.path.prependIndent("  ")
    }
}
