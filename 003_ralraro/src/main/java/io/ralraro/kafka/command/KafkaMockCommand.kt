/*
 * Starts a Kafka mock from the command line, choosing between an AsyncAPI 3 mock and the
 * EmbeddedKafkaMock. virtualize collects contract paths from the options or, if none are given,
 * from the configuration file. It then loads optional JSON mock parameters and checks whether any
 * path is an AsyncAPI 3 spec. Both start methods take the broker address from the external broker
 * URL, or from localhost and the port option, and rename the channel parameter "suffix" to
 * "prefix". They then start the mock's API server on apiPort and keep the thread alive in a sleep
 * loop, while any Throwable is logged and turned into exit code 1.
 */
package io.ralraro.kafka.command

import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.core.utilities.readEnvVarOrProperty
import io.ralraro.kafka.CONSUMER_GROUP_ID
import io.ralraro.kafka.EXAMPLES_DIR
import io.ralraro.kafka.message.EmbeddedKafkaMock
import io.ralraro.kafka.outcome.toRows
import io.ralraro.kafka.application.command.ConfigParams as MockConfig
import io.ralraro.kafka.async.scenarios.contracts.EmbeddedKafka
import kotlinx.serialization.json.Json
import io.ralraro.async.utils.isAsyncApi3Spec
import picocli.CommandLine
import java.io.File
import java.util.concurrent.Callable

@CommandLine.Command(
    name = "virtualize",
    mixinStandardHelpOptions = true,
    description = ["Start kafka mock server"],
)
/**
 * Callable so picocli can run the command and use the returned Int as the process exit code.
 */
class KafkaMockCommand : Callable<Int> {

    @CommandLine.Parameters(
        description = ["The list of Kafka specifications"],
        arity = "0..*",
    )
    var contractPaths: List<String> = mutableListOf()

    @CommandLine.Option(
        names = ["--port"],
        required = false,
        description = ["The port to bind to"],
        defaultValue = "9092",
    )
    /**
     * Used as the broker port only when externalBrokerUrl does not parse into host and port.
     */
    var port: Int = 9092

    @CommandLine.Option(
        names = ["--mock-server-api-port"],
        required = false,
        description = ["The port for running API server"],
        defaultValue = "9999",
    )
    var apiPort: Int = 9999

    @CommandLine.Option(
        names = ["--specification"],
        required = false,
        description = ["The list of Kafka specifications"],
    )
    var specifications: List<String> = mutableListOf()

    @CommandLine.Option(
        names = ["--config"],
        required = false,
        description = ["Configuration file name (ralraro.json by default)"],
    )
    var configFileName: String? = null

    @CommandLine.Option(
        names = ["--examples-dir", "--examples"],
        required = false,
        description = ["Directory in which examples may be found"],
    )
    var examplesDirs: MutableList<String> = mutableListOf()

    @CommandLine.Option(
        names = ["--config-params"],
        required = false,
        description = ["File containing the configuration parameters of kafka mock"],
    )
    /**
     * When set, this file must exist and parse; when absent, default MockConfig values are used.
     */
    var configParamsFile: String? = null

    @CommandLine.Option(
        names = ["--external-broker-url"],
        required = false,
        description = ["Connect the kafka mock to an external broker hosted on this url"],
    )
    /**
     * A URL that parses to host and port overrides localhost:port and is also passed on unchanged
     * as the external broker.
     */
    var externalBrokerUrl: String? = null

    fun virtualize(): Int {
        try {
            // Set first so the examples directories are in place before contracts are resolved and
            // the mock is built.
            System.setProperty(EXAMPLES_DIR, examplesDirs.joinToString(","))

            println("Starting kafka mock..")
            val allContractPaths = specifications + contractPaths

            // The configuration file is read only when both specifications and positional paths
            // are empty.
            val finalContractPaths =
                allContractPaths.ifEmpty {
                    val configFile = configFileName ?: io.ralraro.core.configFileName
                    logger.debug("No contractPaths specified. Using configuration file named $configFile")
                    defaultContractPaths(configFile)
                }

            val config =
                try {
                    val jsonCodec = Json { ignoreUnknownKeys = true }
                    // With no configParamsFile, File(null) throws a NullPointerException and the
                    // catch falls back to defaults; with a file given, read or parse errors are
                    // rethrown and end in exit code 1.
                    val contentString = File(configParamsFile).readText()
                    jsonCodec.decodeFromString<MockConfig>(contentString)
                } catch (e: Exception) {
                    if (configParamsFile != null) throw e
                    MockConfig()
                }

            // One AsyncAPI 3 spec is enough to send every path to the AsyncAPI 3 mock.
            val hasAsyncApi3Specifications = finalContractPaths.any { isAsyncApi3Spec(it) }

            if (hasAsyncApi3Specifications) {
                startAsyncApi3Mock(finalContractPaths, config)
            } else {
                startMock(finalContractPaths, config)
            }
        } catch (e: Throwable) {
            consoleLog(e)
            return 1
        }
        return 0
    }

    private fun startAsyncApi3Mock(
        contractPaths: List<String>,
        config: MockConfig,
    ) {
        val (host, brokerPort) = parseHostAndPort(externalBrokerUrl) ?: Pair("localhost", port)

        // If both "suffix" and "prefix" keys exist, mapKeys keeps the value of whichever entry
        // comes later in iteration order.
        val channelParameters =
            config.kafka.channelParameters.mapKeys { (key, _) ->
                if (key == "suffix") "prefix" else key
            }

        val channelParameterRows =
            toRows(channelParameters)

        // Falls back to an empty group id when readEnvVarOrProperty returns null.
        val consumerGroupId =
            readEnvVarOrProperty(
                CONSUMER_GROUP_ID,
                CONSUMER_GROUP_ID,
            ) ?: ""

        // The raw URL string is forwarded, and only when it parsed; otherwise no external broker
        // is set.
        val extBrokerUrl =
            parseHostAndPort(externalBrokerUrl)?.let { externalBrokerUrl }

        val mock =
            EmbeddedKafka.create(
                contractPaths,
                host,
                brokerPort,
                contractPatterns = channelParameterRows,
                groupId = consumerGroupId,
                externalBroker = extBrokerUrl,
            )

        mock.start(apiPort)
        println("Kafka mock is now running.")

        // Keeps the command alive; the loop only ends through an exception such as an interrupt,
        // which virtualize logs and turns into 1.
        while (true) {
            Thread.sleep(1000)
        }
    }

    /**
     * Same address and parameter handling as startAsyncApi3Mock, but without a consumer group id.
     */
    private fun startMock(
        contractPaths: List<String>,
        config: MockConfig,
    ) {
        val (host, brokerPort) = parseHostAndPort(externalBrokerUrl) ?: Pair("localhost", port)

        val channelParameters =
            config.kafka.channelParameters.mapKeys { (key, _) ->
                if (key == "suffix") "prefix" else key
            }

        val channelParameterRows =
            toRows(channelParameters)

        val extBrokerUrl =
            parseHostAndPort(externalBrokerUrl)?.let { externalBrokerUrl }

        val mock =
            EmbeddedKafkaMock.create(
                contractPaths,
                host,
                brokerPort,
                contracts = channelParameterRows,
                externalHost = extBrokerUrl,
            )

        mock.start(apiPort)
        println("Kafka mock is now running.")

        while (true) {
            Thread.sleep(1000)
        }
    }

    /**
     * Keeps stub contracts whose paths end in "yaml" or "json", so a ".yml" file is not picked up,
     * and returns just their paths.
     */
    private fun defaultContractPaths(configFile: String): List<String> {
        return contractFilePathsFrom(
            configFile,
            ".ralraro",
        ) { contractSource ->
            // Only YAML and JSON stub contracts are used
            contractSource.stubContracts.filter { contractEntry ->
                listOf("yaml", "json").any { format ->
                    contractEntry.path.endsWith(format)
                }
            }
        }.map { it.path }
    }

    /**
     * Picocli entry point; returns the exit code from virtualize.
     */
    override fun call(): Int {
        return virtualize()
    }
}
