package io.ralraro.kafka.application.command

import io.ralraro.async.v3.mock.KafkaMockV3
import io.ralraro.core.configFileName as defaultConfigFileName
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.core.utilities.ContractSource
import io.ralraro.core.utilities.ContractSourceEntry
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.kafka.mock.KafkaMockV2
import io.ralraro.kafka.test.transformParametersMapToList
import java.io.File
import java.util.concurrent.Callable
import kotlinx.serialization.json.Json
import io.ralraro.async.utils.isAsyncApi3Spec
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import picocli.CommandLine.Parameters

@Command(
    name = "virtualize",
    mixinStandardHelpOptions = true,
    description = ["Start kafka mock server"]
)
/**
 * The "virtualize" subcommand. It picks the V2 or V3 mock from the specification versions and
 * applies optional channel parameters.
 */
class StubCommand : Callable<Any> {
    @Parameters(
        description = ["The list of Kafka specifications"],
        arity = "0..*"
    )
    var specificationsFromParams: MutableList<String> = mutableListOf()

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

    @Option(
        names = ["--examples-dir", "--examples"],
        description = ["Directory in which examples may be found"],
        required = false
    )
    var examplesDir: MutableList<String> = mutableListOf()

    @Option(
        names = ["--config-params"],
        description = ["File containing the configuration parameters of kafka mock"],
        required = false
    )
    var configParamsFileName: String? = null

    override fun call(): Any? {
        return execute()
    }

    fun execute(): Int {
        try {
            // Multiple directories are joined into one property value, e.g. "--examples a
            // --examples b" gives "a,b".
            System.setProperty("EXAMPLES_DIR", examplesDir.joinToString(","))
            println("Starting kafka mock..")
            // Options come before positional arguments. The config file is consulted only when
            // both are empty.
            val combinedSpecifications = specifications + specificationsFromParams
            val specifications = combinedSpecifications.ifEmpty {
                val configFileNameToUse = configFileName ?: defaultConfigFileName
                logger.debug("No contractPaths specified. Using configuration file named $configFileNameToUse")
                loadContractPaths()
            }

            // Without --config-params, the !! throws and is caught, so the defaults are used. A
            // named file that is missing or fails to parse is rethrown, and the command ends with
            // exit code 1.
            val configParams: ConfigParams = try {
                val json = Json { ignoreUnknownKeys = true }
                val stringData = File(configParamsFileName!!).readText()
                json.decodeFromString<ConfigParams>(stringData)
            } catch (e: Exception) {
                if (configParamsFileName != null) throw e
                ConfigParams()
            }

            //direct the flow dynamically depending on whether the files declare asyncapi 3.0.0
            if (specifications.all { isAsyncApi3Spec(it) }) {
                startKafkaMockV3(specifications, configParams)
            } else {
                startKafkaMockV2(specifications, configParams)
            }
        } catch (e: Throwable) {
            consoleLog(e)
            return 1
        }
        return 0
    }

    private fun startKafkaMockV3(specifications: List<String>, configParams: ConfigParams) {
        // The "suffix" key is renamed to "prefix", and other keys pass unchanged. If both keys
        // exist, associateBy keeps whichever comes later in iteration.
        val channelParameters = configParams.kafka.channelParameters.entries.associateBy({
           if (it.key == "suffix") "prefix" else it.key
        }, { it.value })
        val mock = KafkaMockV3.fromAsyncAPIFiles(
                specifications,
                kafkaPort = port,
                parameters = transformParametersMapToList(channelParameters)
        )
        mock.start(apiServerPort)
        println("Kafka mock is now running.")

        // Keeps the command alive while the mock serves. Only a thrown error leaves this loop.
        while (true) {
          Thread.sleep(1000)
        }
    }

    private fun startKafkaMockV2(specifications: List<String>, configParams: ConfigParams) {
        // Uses the same "suffix"-to-"prefix" key mapping as the V3 path.
        val channelParameters = configParams.kafka.channelParameters.entries.associateBy({
           if (it.key == "suffix") "prefix" else it.key
        }, { it.value })
        val mock = KafkaMockV2.fromAsyncAPIFiles(
                specifications,
                kafkaPort = port,
                parameters = transformParametersMapToList(channelParameters)
        )
        mock.start(apiServerPort)
        println("Kafka mock is now running.")

        while (true) {
          Thread.sleep(1000)
        }
    }

    private fun loadContractPaths(): List<String> {
        return contractFilePathsFrom(configFileName ?: defaultConfigFileName, ".ralraro") { source: ContractSource ->
            yamlOrJsonContracts(source)
        }.map { it.path }
    }

    private fun yamlOrJsonContracts(source: ContractSource): List<ContractSourceEntry> {
        // Matching is on trailing characters: "spec.yaml" and "spec.json" pass, while "spec.yml"
        // does not.
        return source.stubContracts.filter { it.path.endsWith("yaml") || it.path.endsWith("json") }
    }
}
