/*
 * Starts a Kafka mock from specification files and keeps the process alive while it runs. run
 * first sets AVAILABLE_SERVERS, using the given brokers or localhost:9092 when none are given. It
 * then picks the files passed with --spec-file, or discovers them when none are passed. With
 * brokers, it builds a KafkaMock and starts it. Without brokers, it uses an in-memory broker. The
 * method returns 0 when there are no specs and 1 on any error, and both the finally block and
 * close stop the mock.
 */
package io.ralraro.kafka.cli.command

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.constants.newLine
import io.ralraro.async.core.debugLogWithTag
import io.ralraro.async.core.spec.loader.findSpecifications
import io.ralraro.async.core.spec.loader.loadSpecification
import io.ralraro.kafka.cli.RalraroKafkaCommand
import io.ralraro.kafka.constants.KAFKA_PROTOCOL
import io.ralraro.kafka.mock.KafkaMock

import java.io.Closeable
import java.util.concurrent.Callable

import picocli.CommandLine

@CommandLine.Command(
    name = "virtualize",
    mixinStandardHelpOptions = true,
    description = ["Start kafka mock server"],
)
class VirtualizeCommand: Closeable, Callable<Int> {
    @CommandLine.Option(
        names = ["--spec-file"],
        description = ["Spec file(s) to use for virtualizing. Multiple spec files can be provided using this argument multiple times"],
    )
    /**
     * A null or empty list makes run fall back to findSpecifications.
     */
    var specFiles: List<String>? = null

    @CommandLine.Option(
        names = ["--broker"],
        description = [
            "Address of available broker to connect to for contract testing. \n            |Multiple brokers can be provided using this argument multiple times"
        ],
        required = false,
    )
    /**
     * Whether this is null decides between the external-broker mock and the in-memory broker.
     */
    var brokers: List<String>? = null

    @CommandLine.Option(names = ["--verbose", "-v"], description = ["Enable verbose logging"], defaultValue = "false")
    var verbose: Boolean = false

    private val executionMode = ExecutionMode.MOCK

    /**
     * This stays null unless a mock was created, so the stop calls do nothing when there are no
     * specs or when creation failed.
     */
    private var kafkaMock: KafkaMock? = null

    fun run(): Int {
        consoleLogWithTag("Initializing KafkaMock...", executionMode)
        RalraroKafkaCommand.configureLogging(verbose)

        try {
            if (brokers != null){
                System.setProperty("AVAILABLE_SERVERS", brokers!!.joinToString(","))
                System.setProperty("AVAILABLE_PROTOCOLS", KAFKA_PROTOCOL)
                debugLogWithTag("[DEBUG] AVAILABLE_SERVERS is set as ${System.getProperty("AVAILABLE_SERVERS")}", executionMode)
            }
            else {
                System.setProperty("AVAILABLE_SERVERS", "localhost:9092")
            }

            val files = if (specFiles.isNullOrEmpty()) {
                findSpecifications()
            } else {
                specFiles?.map { loadSpecification(it) } ?: emptyList()
            }

            if (files.isNotEmpty()) {
                kafkaMock = if (brokers != null) {
                    // The external path calls start() itself after building the mock from the
                    // files.
                    KafkaMock.kafkaMockFrom(files).also { it.start() }
                } else {
                    KafkaMock.startInMemoryBroker(specFiles = files)
                }
                // This endless wait blocks the command thread. It is left only by a Throwable,
                // such as an interrupt, which returns 1 after the finally block runs.
                while (true) {
                    Thread.sleep(1000)
                }
            }
            else {
                consoleLogWithTag("No spec files provided or found. Exiting...", executionMode)
                return 0
            }
        }
        catch (th: Throwable) {
            consoleLogWithTag("Some error occurred while starting kafka mock:$newLine${th.message}", executionMode)
            th.printStackTrace()
            return 1
        }
        finally {
            // The finally block runs on every exit from the try block: the early return 0, where
            // the mock is null, and the error path.
            kafkaMock?.stop()
        }
    }

    /**
     * Lets callers that hold this command as a Closeable stop the mock as well.
     */
    override fun close() {
        kafkaMock?.stop()
    }

    override fun call(): Int {
        return run()
    }
}
