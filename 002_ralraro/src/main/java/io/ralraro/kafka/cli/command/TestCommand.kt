/*
 * Runs the contract tests from the command line. Picocli fills in the options, and then
 * runContractTests copies them into JVM system properties. After that it builds a JUnit Platform
 * discovery request for ContractTest, registers a ContractTestListener and runs the request. The
 * properties are set before discovery and execution begin. The listener is cleaned up in a finally
 * block after the run.
 */
package io.ralraro.kafka.cli.command

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.constants.SchemaRegistryKind
import io.ralraro.async.core.debugLogWithTag
import io.ralraro.kafka.cli.RalraroKafkaCommand
import io.ralraro.kafka.constants.KAFKA_PROTOCOL

import java.util.concurrent.Callable

import kotlin.system.exitProcess

import org.junit.platform.engine.DiscoverySelector
import org.junit.platform.engine.discovery.DiscoverySelectors
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder
import org.junit.platform.launcher.core.LauncherFactory

import picocli.CommandLine

@CommandLine.Command(
    name = "test",
    mixinStandardHelpOptions = true,
    description = ["Runs contract test"],
)
@Suppress("KotlinConstantConditions")
class TestCommand: Callable<Unit> {
    @CommandLine.Option(
        names = ["--broker"],
        description = [
            "Address of available broker to connect to for contract testing. \n            |Multiple brokers can be provided using this argument multiple times"
        ],
        required = true
    )
    /**
     * Picocli must assign this before call(), because the option is required. Each repeated
     * --broker adds one entry. For example, "--broker a:9092 --broker b:9092" becomes
     * "a:9092,b:9092" when joined below.
     */
    lateinit var brokers: List<String>

    @CommandLine.Option(names = ["--verbose", "-v"], description = ["Enable verbose logging"], defaultValue = "false")
    var verbose: Boolean = false

    @CommandLine.Option(
        names = ["--examples"],
        required = false,
        description = ["Directory in which examples may be found"]
    )
    /**
     * When this is null, EXAMPLES_DIR is not set by this command.
     */
    var examples: String? = null

    @CommandLine.Option(
        names = ["--schema-registry-kind"],
        required = false,
        description = ["Kind of schema registry being used. Valid values: \${COMPLETION-CANDIDATES}"]
    )
    var schemaRegistryKind: SchemaRegistryKind? = null

    @CommandLine.Option(
        names = ["--schema-registry-url"],
        required = false,
        description = ["Schema registry url"]
    )
    var schemaRegistryUrl: String? = null

    fun runContractTests() {
        RalraroKafkaCommand.configureLogging(verbose)
        // The listener is created outside the try block so that the finally block can always reach
        // it for cleanUp.
        val listener = ContractTestListener()
        try{
            System.setProperty("AVAILABLE_SERVERS", brokers.joinToString(","))
            System.setProperty("AVAILABLE_PROTOCOLS", KAFKA_PROTOCOL)

            // Optional values are only written when they were given. An absent option leaves any
            // earlier value of that system property untouched.
            examples?.let {
                System.setProperty("EXAMPLES_DIR", it)
            }

            schemaRegistryKind?.let {
                System.setProperty("SCHEMA_REGISTRY_KIND", it.name)
            }

            schemaRegistryUrl?.let {
                System.setProperty("SCHEMA_REGISTRY_URL", it)
            }

            // The log runs after every property has been set, so it shows the values that are
            // actually in effect. A property that was never set logs as null.
            logProperties()

            val launcher = LauncherFactory.create()
            // Only ContractTest is selected, so the run contains just the tests that class
            // declares or inherits.
            val selectors = arrayOf<DiscoverySelector>(DiscoverySelectors.selectClass(ContractTest::class.java))
            val request = LauncherDiscoveryRequestBuilder.request()
                .selectors(*selectors).build()
            launcher.discover(request)
            // The listener is registered after discovery but before execute, so it receives the
            // events of this run.
            launcher.registerTestExecutionListeners(listener)
            launcher.execute(request)
        }
        catch (th: Throwable) {
            // Any failure while configuring or launching is printed, and the process exits with
            // status 1.
            th.printStackTrace()
            exitProcess(1)

        }
        finally {
            listener.cleanUp()
        }
    }

    private fun logProperties() {
        debugLogWithTag("AVAILABLE_SERVERS is set as ${System.getProperty("AVAILABLE_SERVERS")}", ExecutionMode.TEST)
        debugLogWithTag("EXAMPLES_DIR is set as ${System.getProperty("EXAMPLES_DIR")}", ExecutionMode.TEST)
        debugLogWithTag("SCHEMA_REGISTRY_KIND is set as ${System.getProperty("SCHEMA_REGISTRY_KIND")}", ExecutionMode.TEST)
        debugLogWithTag("SCHEMA_REGISTRY_URL is set as ${System.getProperty("SCHEMA_REGISTRY_URL")}", ExecutionMode.TEST)
    }

    /**
     * Picocli calls this after parsing the options, and it hands off to runContractTests.
     */
    override fun call() {
        runContractTests()
    }
}
