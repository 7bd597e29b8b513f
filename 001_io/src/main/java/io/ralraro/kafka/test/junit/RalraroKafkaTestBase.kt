/*
 * Builds JUnit dynamic contract tests from JSON example files and runs them against a Kafka mock.
 * Settings live in companion state that initializeWith must fill before the test factory runs,
 * because reading an unset lateinit field throws. contractTest loads the examples, pairs each
 * request topic's messages with its reply topic, orders the tests by the workflow's topic order
 * and runs them in sequence with one shared Store. Each test also gets the previous result, and
 * every result is added to testResults and turned into a pass, a failure or an abort.
 */
package io.ralraro.kafka.test.junit

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import io.ralraro.core.log.logger
import io.ralraro.kafka.mock.KafkaMockV2
import io.ralraro.kafka.test.ContractTest
import io.ralraro.kafka.test.Store
import io.ralraro.kafka.test.TestExecutionResult
import io.ralraro.kafka.test.TestPreconditionNotMetResult
import io.ralraro.kafka.test.TestResult
import io.ralraro.kafka.test.TestSkippedResult
import io.ralraro.kafka.test.config.Workflow
import io.ralraro.kafka.test.testName
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import org.junit.jupiter.api.Assertions
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestFactory
import org.opentest4j.TestAbortedException

class RalraroKafkaTestBase {

    companion object {
        /**
         * Replaces every static setting at once, so a later call changes how any later
         * contractTest run behaves.
         */
        fun initializeWith(
            kafkaMock: KafkaMockV2,
            waitMessageTimeout: Int,
            correlationIdentifier: String,
            examplesDirPath: String,
            workflow: Workflow,
            topicPairs: Map<String, String>
        ) {
            Companion.kafkaMock = kafkaMock
            Companion.waitMessageTimeout = waitMessageTimeout
            Companion.correlationIdentifier = correlationIdentifier
            Companion.examplesDirPath = examplesDirPath
            Companion.workflow = workflow

            Companion.topicPairs = topicPairs
        }

        private var waitMessageTimeout = DEFAULT_WAIT_MESSAGE_TIMEOUT
        /**
         * Shared by every instance and every run, and nothing here ever clears it.
         */
        val testResults = mutableListOf<TestResult>()
        private lateinit var workflow: Workflow
        private lateinit var kafkaMock: KafkaMockV2

        private lateinit var topicPairs: Map<String, String>

        private lateinit var examplesDirPath: String
        private lateinit var correlationIdentifier: String
    }

    private val objectMapper: ObjectMapper = jacksonObjectMapper()

    @TestFactory
    fun contractTest(): List<DynamicTest> {
        val store = Store(workflow)
        // The test lambdas capture and reassign this variable, so each one sees the previous
        // test's result only because JUnit runs dynamic tests in list order.
        var previousTestResult: TestResult? = null

        return buildContractTests().sortByTopicOrder().map { contractTest ->
            DynamicTest.dynamicTest(testName(contractTest)) {
                // Each test gets the result of the one run before it, even if that one failed or was aborted
                val contractExecutionResult =
                    contractTest.execute(waitMessageTimeout, store, previousTestResult)
                previousTestResult = contractExecutionResult
                checkContractTestResult(contractExecutionResult)
            }
        }
    }

    // Topics in the workflow order that have no test are left out
    private fun List<ContractTest>.sortByTopicOrder(): List<ContractTest> {
        // groupBy keeps the tests' original order within each topic.
        val topicToTestMap: Map<String, List<ContractTest>> = this.groupBy { it.requestTopic }

        // For example, with topicOrder [a, b] and tests for b, c and a, the a tests run first and
        // then the b tests, while c is dropped. A topic listed twice would run its tests twice.
        return workflow.topicOrder.flatMap { topic ->
            topicToTestMap[topic] ?: emptyList()
        }
    }

    private fun buildContractTests(): List<ContractTest> {
        val messagesPerTopic = loadExamples()

        // A request topic with no examples gives no tests, and examples under topics missing from
        // topicPairs are ignored.
        return topicPairs.flatMap { (request, response) ->
            (messagesPerTopic[request] ?: emptyList()).map { message ->
                ContractTest(
                    kafkaMock,
                    requestTopic = request,
                    replyTopic = response,
                    correlationIdentifier,
                    message,
                    workflow,
                )
            }
        }
    }

    private fun loadExamples(): Map<String, List<String>> {
        // If the directory is missing, an empty map is returned, so no tests are built.
        val examplesDir = File(examplesDirPath).takeIf { it.exists() && it.isDirectory }
        val messagesPerTopic = mutableMapOf<String, MutableList<String>>()

        if (examplesDir == null) {
            logger.log("'examples' directory not found at $examplesDirPath")
            return messagesPerTopic
        }

        // The walk is recursive, and use closes the stream. A file that fails to read or parse is
        // logged and skipped while the others still load.
        Files.walk(Paths.get(examplesDir.toURI())).use { paths ->
            paths
                .filter { Files.isRegularFile(it) && it.toString().endsWith(".json") }
                .forEach { path ->
                    try {
                        loadMessagesFromFile(messagesPerTopic, path)
                    } catch (e: Throwable) {
                        logger.log("Error reading or parsing JSON file: ${path.fileName}")
                        e.printStackTrace()
                    }
                }
        }
        return messagesPerTopic
    }

    private fun loadMessagesFromFile(
        messagesPerTopic: MutableMap<String, MutableList<String>>,
        path: Path
    ) {
        val content = File(path.toFile().canonicalPath).readText()
        val rootNode = objectMapper.readTree(content)
        // A file without a top-level channel object adds nothing.
        val channelsNode = rootNode.get("channel") ?: return
        // Each field name under channel is taken as a topic, and its publish.message node is
        // stored again as a compact JSON string.
        channelsNode.fields().forEach { (topic, channelNode) ->
            val messageNode = channelNode.get("publish")?.get("message")
            if (messageNode == null) {
                logger.log("Warning: Missing 'publish' or 'message' node in channel: $topic in file: ${path.fileName}")
                return@forEach
            }
            // Several files can add to the same topic, in the order the walk finds them.
            messagesPerTopic.computeIfAbsent(topic) { _ -> mutableListOf() }.add(messageNode.toString())
        }
    }

    private fun checkContractTestResult(contractExecutionResult: TestResult) {
        // The result is recorded before any assertion or throw, so failed and aborted tests are
        // kept too.
        testResults.add(contractExecutionResult)

        when (contractExecutionResult) {
            is TestExecutionResult -> {
                Assertions.assertTrue(
                    contractExecutionResult.success(),
                    contractExecutionResult.verificationErrors.joinToString("\n")
                )
            }

            is TestSkippedResult -> {
                println("Test ${contractExecutionResult.requestTopic} skipped")
                // Throwing TestAbortedException makes JUnit report the test as aborted, not
                // failed.
                throw TestAbortedException(
                    "Test ${contractExecutionResult.requestTopic} skipped\n${
                        contractExecutionResult.result?.reportString() ?: ""
                    }"
                )
            }

            is TestPreconditionNotMetResult -> {
                println("Test ${contractExecutionResult.requestTopic} aborted due to schema validation error")
                throw TestAbortedException("Test ${contractExecutionResult.requestTopic} aborted due to schema validation error for payload")
            }
        }
    }
}

/**
 * Used unless initializeWith gives another value.
 */
const val DEFAULT_WAIT_MESSAGE_TIMEOUT = 10000
