/*
 * Picocli root command that starts an embedded Kafka mock and keeps the process alive. Picocli
 * fills the options before call(), which goes through run() to startMock(). startMock resolves
 * contract paths, creates the mock on the broker port, starts it with the API port, then loops
 * forever. It never returns on success; only a thrown Throwable yields exit code 1.
 */
package io.ralraro.kafka.command

import io.ralraro.core.configFileName
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.kafka.mock.application.VersionProvider as MockVersionProvider
import io.ralraro.kafka.message.EmbeddedKafkaMock
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import java.util.concurrent.Callable

@Command(name="ralraro-kafka", subcommands=[KafkaTestCommand::class, KafkaMockCommand::class], versionProvider = MockVersionProvider::class, mixinStandardHelpOptions = true, description = ["Ralraro Kafka command-line support"])
class RalraroKafkaCommand: Callable<Int> {
    @Option(names = ["--port"], required = false, description = ["The port to bind to"], defaultValue = "9092")
    var port: Int = 9092

    @Option(names = ["--mock-server-api-port"], required = false, description = ["The port for running API server"], defaultValue = "9999")
    var mockServerApiPort: Int = 9999

    @Option(names= ["--specification"], required = false, description = ["The list of Kafka specifications"])
    var specifications: List<String> = mutableListOf()

    @Option(names= ["--config"], required = false, description = ["Configuration file name (ralraro.json by default)"])
    var configFile: String? = null

    override fun call(): Int {
        return run()
    }

    fun run(): Int {
        return startMock()
    }

    private fun startMock(): Int {
        try {
            println("Starting kafka mock..")
            // Overwrites the option value with the resolved list, so any later read of
            // specifications sees the config-derived paths when none were passed.
            specifications = resolveContractPaths()

            val kafkaMock = EmbeddedKafkaMock.create(specifications, port = port)
            // The API port is passed separately from the broker port given at creation; with the
            // defaults that is 9999 versus 9092.
            kafkaMock.start(mockServerApiPort)
            println("Kafka mock is now running.")

            // keeps the mock running until the process is stopped
            while(true) { }
        } catch (e: Throwable) {
            // Catching Throwable rather than Exception means errors from path resolution or
            // startup also become exit code 1 instead of escaping call().
            consoleLog(e)
            return 1
        }
    }

    private fun resolveContractPaths(): List<String> {
        if (specifications.isEmpty()) {
            logger.debug("No contractPaths specified. Using configuration file named $configFile")
            return defaultContractPaths()
        }
        return specifications
    }

    /**
     * Uses configFile when set, otherwise configFileName, takes each source's stubContracts and
     * keeps only their paths.
     */
    private fun defaultContractPaths() = contractFilePathsFrom(configFile ?: configFileName, ".ralraro") { source ->
        source.stubContracts
    }.map { it.path }
}
