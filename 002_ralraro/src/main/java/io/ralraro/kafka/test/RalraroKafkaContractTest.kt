/*
 * This supplies a JUnit dynamic test factory for Kafka contract tests. It sets the protocol
 * property, checks that the configured Kafka servers respond, and builds scenarios from every spec
 * file. It then tallies how many messages each topic should get and hands the scenarios to the
 * shared contract test object to produce the tests. The companion object holds that object and the
 * expected-count map, which the callback registered by @ExtendWith reads afterwards.
 */
package io.ralraro.kafka.test

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.debugLogWithTag
import io.ralraro.async.core.engine.contract.AsyncContractTest
import io.ralraro.async.core.engine.scenario.AsyncScenario
import io.ralraro.async.core.engine.specs.testSpecFiles
import io.ralraro.core.loadRalraroConfig
import io.ralraro.core.pattern.ContractException
import io.ralraro.kafka.client.KafkaClient
import io.ralraro.kafka.client.KafkaTopicAdmin
import io.ralraro.kafka.constants.KAFKA_PROTOCOL
import io.ralraro.kafka.suite.ContractSuite
import java.util.stream.Stream
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestFactory
import org.junit.jupiter.api.extension.ExtendWith

@ExtendWith(AfterRalraroKafkaContractTestCallback::class)
interface RalraroKafkaContractTest {
    @TestFactory
    fun kafkaContractTests(): Stream<DynamicTest> {
        System.setProperty("AVAILABLE_PROTOCOLS", KAFKA_PROTOCOL)
        checkIfKafkaServerIsRunning()
        debugLogWithTag("Kafka server(s) is running. Generating tests...")

        val tests = loadScenarios()
        // The tests sequence is lazy and is iterated here and again by dynamicTests, so the spec
        // parsing in loadScenarios runs once for each iteration.
        populateExpectedTopicToMessageCount(tests)

        return ralraroAsyncContractTest.dynamicTests(tests)
    }

    /**
     * An interface property cannot have a backing field, so this getter returns TEST on every
     * access.
     */
    private val executionMode: ExecutionMode
        get() = ExecutionMode.TEST

    fun checkIfKafkaServerIsRunning() {
        var kafkaServerRunning = false

        try {
            consoleLogWithTag("Checking if the kafka server(s) is running..", executionMode)
            val availableServers = KafkaClient.parseAvailableServers(executionMode)
            // For example, ["a:9092", "b:9092"] becomes "a:9092,b:9092".
            val bootstrapServers = availableServers.joinToString(",")
            kafkaServerRunning = KafkaTopicAdmin(bootstrapServers, executionMode).isServerRunning()

            if (!kafkaServerRunning)
                throw RuntimeException("Kafka server(s) is not running on the specified bootstrapServers: $availableServers")

        } catch (e: Throwable) {
            // Any Throwable, including the one thrown above for a server that isn't running, is
            // logged with its stack trace and rethrown, so no tests are generated.
            consoleLogWithTag("Error while checking if the kafka server is running: ${e.message ?: ""}", executionMode)
            e.printStackTrace()
            throw e
        }
    }

    private fun loadScenarios(): Sequence<AsyncScenario> {
        debugLogWithTag("Generating scenarios for test...", executionMode)

        val specs = testSpecFiles()

        // With no specs, this throws ContractException rather than yielding zero tests.
        if (specs.isEmpty()) {
            val exceptionMessage = "Please provide one or more spec(s) to run the contract test against."
            consoleLogWithTag(exceptionMessage, executionMode)
            throw ContractException(exceptionMessage)
        }
        // Each spec path builds one suite, and flatMap merges the tests of all suites into one
        // sequence.
        return specs.asSequence().map { specPath ->
            ContractSuite.factory.fromSpec(
                specPath, executionMode, true, loadRalraroConfig()
            )
        }.flatMap { it.tests }
    }

    private fun populateExpectedTopicToMessageCount(tests: Sequence<AsyncScenario>) {
        // Each topic is counted once per scenario that lists it: scenarios with [orders] and
        // [orders, payments] give orders=2 and payments=1.
        tests.flatMap {
            it.operation().topics()
        }.toList().map {
            // The map is shared by all implementers through the companion object and is never
            // cleared here, so counts add up across factory calls.
            synchronized(expectedTopicToMessageCount) {
                expectedTopicToMessageCount[it] = expectedTopicToMessageCount.getOrDefault(it, 0) + 1
            }
        }
    }

    companion object {
        internal val ralraroAsyncContractTest = AsyncContractTest()
        /**
         * The callback reads this map as the expected message count per topic.
         */
        internal val expectedTopicToMessageCount = mutableMapOf<String, Int>()
    }
}
