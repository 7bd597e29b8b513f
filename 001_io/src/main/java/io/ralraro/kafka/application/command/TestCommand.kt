/*
 * Picocli subcommand that collects host, port, examples directories and an optional JSON config
 * file, then builds the test-side TestCommand and calls execute. Specification paths do not go
 * through the constructor. They travel through the JVM-wide contractPaths system property, which
 * must be set before execute runs.
 */
package io.ralraro.kafka.application.command

import io.ralraro.kafka.test.junit.DEFAULT_WAIT_MESSAGE_TIMEOUT
import io.ralraro.kafka.test.reports.models.ReportMetadata
import java.io.File
import java.util.concurrent.Callable
import kotlinx.serialization.json.Json
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import picocli.CommandLine.Parameters

@Command(
    name = "test",
    mixinStandardHelpOptions = true,
    description = ["Run contract tests against a kafka server"]
)
class TestCommand : Callable<Any> {
    @Parameters(
        description = ["The list of Kafka specifications (else the test contracts of the configuration file)"],
        arity = "0..*"
    )
    /**
     * When no paths are given, the contractPaths property is neither set nor cleared.
     */
    var contractPaths: MutableList<String> = mutableListOf()

    @Option(names = ["--host"], description = ["The host of the kafka server"], defaultValue = "localhost")
    var host = "localhost"

    @Option(names = ["--port"], description = ["The port of the kafka server"], defaultValue = "9092")
    var port = 9092

    @Option(
        names = ["--examples-dir", "--examples"],
        description = ["Directory in which examples may be found"],
        required = false
    )
    /**
     * Repeating the option adds directories, and they are joined with commas into a single
     * examplesDirPath.
     */
    var examplesDir: MutableList<String> = mutableListOf()

    @Option(
        names = ["--config-params"],
        description = ["File containing the configuration parameters (channel parameters)"],
        required = false
    )
    var configParamsFileName: String? = null

    override fun call(): Any {
        if (contractPaths.isNotEmpty()) {
            System.setProperty("contractPaths", contractPaths.joinToString(","))
        }

        val configParams = configParamsFileName?.let {
            // Unknown keys in the file are ignored. A missing file or malformed JSON throws
            // instead of falling back to defaults.
            Json { ignoreUnknownKeys = true }.decodeFromString<ConfigParams>(File(it).readText())
        } ?: ConfigParams()

        // The wait timeout, the reports directory and clean-up are fixed here. Topic pairs, the
        // correlation identifier and the workflow file are passed empty.
        io.ralraro.kafka.test.TestCommand(
            host = host,
            port = port,
            waitMessageTimeout = DEFAULT_WAIT_MESSAGE_TIMEOUT,
            channelParameters = configParams.kafka.channelParameters,
            topicPairs = emptyMap(),
            correlationIdentifier = "",
            examplesDirPath = examplesDir.joinToString(","),
            workflowFilePath = "",
            reportsDir = "build/reports",
            cleanUp = false,
            reportMetadata = ReportMetadata()
        ).execute()
        return Unit
    }
}
