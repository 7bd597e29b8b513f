package io.ralraro.kafka.application.command

import io.ralraro.core.configFileName as defaultConfigFileName
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.kafka.mock.application.VersionProvider
import io.ralraro.kafka.mock.KafkaMockV2
import java.util.concurrent.Callable
import picocli.CommandLine.Command
import picocli.CommandLine.Option

@Command(
    name = "ralraro-kafka",
    subcommands = [TestCommand::class, StubCommand::class],
    versionProvider = VersionProvider::class,
    mixinStandardHelpOptions = true,
    description = ["Ralraro Kafka command-line support"]
)
/**
 * Top-level command. When no subcommand is given it starts the V2 Kafka mock directly, with no
 * version detection and no channel parameters.
 */
class RalraroKafkaCommand : Callable<Any> {
    @Option(
        names = ["--port"],
        description = ["The port to bind to"],
        defaultValue = "9092",
        required = false
    )
    var port = 9092

    @Option(
        names = ["--mock-server-api-port"],
        description = ["The port for running API server"],
        defaultValue = "29092",
        required = false
    )
    var apiServerPort = 29092

    @Option(
        names = ["--specification"],
        description = ["The list of Kafka specifications"],
        required = false
    )
    var specifications: MutableList<String> = mutableListOf()

    @Option(
        names = ["--config"],
        description = ["Configuration file name (ralraro.json by default)"],
        required = false
    )
    var configFileName: String? = null

    override fun call(): Any {
        return execute()
    }

    fun execute(): Int {
        return startKafkaMock()
    }

    private fun startKafkaMock(): Int {
        try {
            println("Starting kafka mock..")
            // The field is overwritten so it holds the paths actually used, including any read
            // from the config file.
            specifications = resolveSpecifications().toMutableList()
            val mock = KafkaMockV2.fromAsyncAPIFiles(
                specifications,
                kafkaPort = port
            )
            mock.start(apiServerPort)
            println("Kafka mock is now running.")

            // Holds the process open while the mock serves. The loop never exits, so this method
            // returns only through the catch, with 1.
            while (true) { }
        } catch (e: Throwable) {
            consoleLog(e)
            return 1
        }
    }

    private fun resolveSpecifications(): List<String> {
        // Explicit --specification values take precedence. The config file is read only when none
        // were given.
        if (specifications.isEmpty()) {
            logger.debug("No contractPaths specified. Using configuration file named $configFileName")
            return loadContractPaths()
        }
        return specifications
    }

    private fun loadContractPaths(): List<String> {
        // Without --config the shared default file name is used. Only the config's stub contracts
        // are taken.
        return contractFilePathsFrom(configFileName ?: defaultConfigFileName, ".ralraro") { source ->
            source.stubContracts
        }.map { it.path }
    }
}
