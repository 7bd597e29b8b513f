/*
 * Defines the root picocli command, which either runs AsyncAPI-derived tests against a real Kafka
 * broker or starts an in-process Kafka mock. picocli fills the option fields before it invokes
 * call. call picks the branch from the test flag. Each branch resolves its contract paths from the
 * specification option, or from the configuration file when that option is empty: the test branch
 * uses test contracts and the mock branch uses stub contracts. Any throwable from either branch is
 * printed and turned into exit code 1.
 */
package io.ralraro.kafka.mock.application

import io.ralraro.async.client.KafkaClient
import io.ralraro.async.mock.KafkaMock
import io.ralraro.core.configFileName as defaultConfigFileName
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.core.utilities.UncaughtExceptionHandler
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.kafka.mock.spec.AsyncApiSpecification
import org.springframework.stereotype.Component
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import java.io.File
import java.util.concurrent.Callable

@Component
@Command(name = "ralraro-kafka", versionProvider = VersionProvider::class, mixinStandardHelpOptions = true)
class RalraroKafkaCommand : Callable<Int> {

    @Option(names = ["--port"], description = ["The port to bind to"], defaultValue = "9092")
    var port = 9092

    @Option(names = ["--specification"], description = ["The list of Kafka specifications"])
    var specifications: List<String> = mutableListOf()

    @Option(names = ["--config"], description = ["Configuration file name (ralraro.json by default)"])
    var configFileName: String? = null

    @Option(names = ["--test"], description = ["Run in ralraro-kafka in test mode"], defaultValue = "false")
    var testMode = false

    @Option(names = ["--bootstrap"], description = ["The Kafka bootstrap servers"], defaultValue = "localhost:9092")
    var bootstrapServers = "localhost:9092"

    /**
     * A successful start returns 0 without blocking, so the caller keeps the process alive through
     * the mock's own threads.
     */
    override fun call(): Int = try {
        if(testMode) {
            runTest()
        } else {
            // The field is overwritten with the resolved stub paths, so afterwards it holds the
            // config-derived list even when no specification was given.
            specifications = resolveSpecificationPaths()

            KafkaMock.fromAsyncAPIFiles(specifications, kafkaPort = port).also {
                it.start()

                println("Kafka is now running.")
            }

            Thread.setDefaultUncaughtExceptionHandler(UncaughtExceptionHandler())
        }
        0
    } catch (t: Throwable) {
        consoleLog(t)
        1
    }

    private fun runTest() {
        val specificationPaths = resolveSpecifications()
        println(specificationPaths)

        val kafkaClient = initializeClient()

        // Tests from every specification are generated before the first one executes, so a
        // specification that throws while loading stops the run before any message is sent.
        specificationPaths.flatMap { specPath ->
            AsyncApiSpecification(specPath).generateTests()
        }.forEach { test ->
            test.execute(kafkaClient)
        }
    }

    /**
     * Used only in test mode; an empty specification list falls back to the test contracts listed
     * in the configuration file.
     */
    private fun resolveSpecifications(): List<String> =
        specifications.ifEmpty {
            logger.debug("No contractPaths specified. Using configuration file named $configFileName")
            defaultContractPaths()
        }

    /**
     * Uses the file named by the config option or the shared default name, and keeps only each
     * contract's path.
     */
    private fun defaultContractPaths() =
        contractFilePathsFrom(configFileName ?: defaultConfigFileName, ".ralraro") { it.testContracts }.map {
            it.path
        }

    /**
     * Used only in mock mode; the fallback reads stub contracts rather than test contracts from
     * the same configuration file.
     */
    private fun resolveSpecificationPaths(): List<String> =
        specifications.ifEmpty {
            logger.debug("No contractPaths specified. Using configuration file named $configFileName")
            defaultSpecificationPaths()
        }

    private fun defaultSpecificationPaths() =
        contractFilePathsFrom(configFileName ?: defaultConfigFileName, ".ralraro") { it.stubContracts }.map {
            it.path
        }

    private fun initializeClient(): KafkaClient {
        println("Initializing kafka client on  $bootstrapServers")

        // Splits at the first colon, so "localhost:9092" gives host "localhost" and port 9092. A
        // value without a colon or with several entries leaves a non-numeric port string, toInt
        // throws, and call returns 1.
        return KafkaClient(bootstrapServers.substringBefore(":"), bootstrapServers.substringAfter(":").toInt())
    }

    // Renders a data file path indented for listing.
    private object IndentedDataFilePath : Function1<File, CharSequence> {
        override fun invoke(file: File): CharSequence = file.path.prependIndent("  ")
    }
}
