/*
 * Provides the test subcommand, which runs contract tests against a running Kafka broker. It takes
 * contract paths as positional arguments, or the test contracts from the configuration file when
 * there are none. It prints the resolved list and creates one client from the bootstrap address.
 * It then generates tests from every AsyncAPI specification and executes them in order on that
 * client. Any throwable is printed and the command still returns 0.
 */
package io.ralraro.kafka.mock.application

import io.ralraro.async.client.KafkaClient
import io.ralraro.core.configFileName as defaultConfigFileName
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.kafka.mock.spec.AsyncApiSpecification
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import picocli.CommandLine.Parameters
import java.util.concurrent.Callable

@Command(name = "test", mixinStandardHelpOptions = true)
class RalraroKafkaTestCommand : Callable<Int> {

    /**
     * Expected as a single host:port pair, which initializeClient parses.
     */
    @Option(names = ["--bootstrap"], description = ["The port to bind to"], defaultValue = "localhost:9092")
    var bootstrapServers = "localhost:9092"

    /**
     * Arity 0..* lets the command run with no paths, which triggers the configuration-file
     * fallback.
     */
    @Parameters(description = ["Contract file paths"], arity = "0..*")
    var contractPaths: List<String> = listOf()

    @Option(names = ["--config"], description = ["Configuration file name (ralraro.json by default)"])
    var configFileName: String? = null

    override fun call(): Int = try {
        println("Reached Test")
        val contracts = resolveContractPaths()

        println(contracts)
        runTest(contracts)

        0
    } catch (t: Throwable) {
        consoleLog(t)
        0
    }

    private fun runTest(specificationPaths: List<String>) {
        val kafkaClient = initializeClient()

        // All specifications are parsed into tests first, and then every test runs on the same
        // shared client.
        specificationPaths.flatMap { contractPath ->
            AsyncApiSpecification(contractPath).generateTests()
        }.forEach { test ->
            test.execute(kafkaClient)
        }
    }

    private fun resolveContractPaths(): List<String> {
        return contractPaths.ifEmpty {
            logger.debug("No contractPaths specified. Using configuration file named $configFileName")
            defaultContractPaths()
        }
    }

    /**
     * Selects test contracts from the file named by the config option or from the shared default
     * name.
     */
    private fun defaultContractPaths() =
        contractFilePathsFrom(configFileName ?: defaultConfigFileName, ".ralraro") { it.testContracts }.map {
            it.path
        }

    private fun initializeClient(): KafkaClient {
        println("Initializing kafka client on  $bootstrapServers")

        // "broker:29092" yields host "broker" and port 29092. A missing port or a comma-separated
        // list makes toInt throw, which call catches.
        return KafkaClient(bootstrapServers.substringBefore(":"), bootstrapServers.substringAfter(":").toInt())
    }
}
