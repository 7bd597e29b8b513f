/*
 * Runs one request/reply contract check against a KafkaMockV2. A test is skipped when an earlier
 * non-create test failed. Otherwise it clears mock state, sends the example request with a random
 * correlation header and sets expectations for the request, reply and optional notification
 * topics. It then waits for messages and collects errors. Data from the last valid reply is saved
 * into the Store, which later tests read through updateWithDataFromStore. The result is a
 * TestExecutionResult with the errors, a per-topic message breakdown and the elapsed time.
 */
package io.ralraro.kafka.test

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ralraro.core.Result
import io.ralraro.kafka.mock.KafkaMockV2
import io.ralraro.kafka.mock.TriggerResult
import io.ralraro.kafka.mock.model.Expectation
import io.ralraro.kafka.test.config.Workflow
import kotlin.math.pow
import kotlin.random.Random

class ContractTest(private val kafkaMock: KafkaMockV2,
                   val requestTopic: String,
                   private val replyTopic: String,
                   private val correlationHeaderName: String,
                   private val example: String,
                   private val workflow: Workflow) {
    fun execute(waitMessageTimeout: Int, store: Store, lastTestResult: TestResult?): TestResult {
        // Only tests whose name does not start with "create" are skipped after a failed earlier
        // test; create tests always run.
        if(isNotCreateTest() && lastTestResult != null && !lastTestResult.success())
            return TestSkippedResult(this.requestTopic,
                this.replyTopic,
                Result.Failure("${lastTestResult.testName()} failed, hence skipping this test"))

        val start = System.currentTimeMillis()
        val numberOfMessages = 1
        // A seven-digit number such as 4821937 is placed in the request headers and in the request
        // and reply expectations, so only messages from this run match.
        val correlationNumber = randomNumberOfLength()
        val correlationHeader = mapOf(correlationHeaderName to "$correlationNumber")

        // Clearing first means the messages and errors read below come only from this run.
        kafkaMock.clearState()
        val triggerResult = triggerRequest(kafkaMock, store, correlationNumber)
        setupExpectations(kafkaMock, correlationHeader)

        kafkaMock.awaitMessages(this.requestTopic, numberOfMessages, waitMessageTimeout, correlationHeader)
        kafkaMock.awaitMessages(this.replyTopic, numberOfMessages, waitMessageTimeout, correlationHeader)

        // workflow.events maps a reply topic to its notification topic; with no entry, nothing is
        // awaited or expected for notifications.
        val expectedNotificationTopic = workflow.events[replyTopic]
        if(expectedNotificationTopic != null) {
            kafkaMock.awaitMessages(expectedNotificationTopic, numberOfMessages, waitMessageTimeout)
        }

        // Only the last valid reply feeds the Store; an invalid or missing reply leaves it
        // unchanged.
        kafkaMock.validMessages.findLast { it.topic == replyTopic }?.let {
            store.extractDataFrom(replyTopic, it.value)
        }

        val result = kafkaMock.verifyExpectations(false)

        // Without a notification topic, errors mentioning ".notificationEvent" are dropped from
        // the result.
        val messageErrors: List<String> = if(expectedNotificationTopic == null)
            result.errors.filterNot { it.contains(".notificationEvent") }
            else result.errors

        // Valid and invalid messages are merged so the last message per topic reflects actual
        // offset order, whichever list it came from.
        val sortedMessages = allMessagesSortedByOffset(kafkaMock)

        val requestMessageSent = sentMessageFor(requestTopic, sortedMessages, messageErrors)
        val replyMessageSent = sentMessageFor(replyTopic, sortedMessages, messageErrors)

        val requestMessageInfo = RequestMessageInfo(requestTopic, triggerResult, requestMessageSent)
        val replyMessageInfo = MessageInfo(replyTopic, replyMessageSent, false)
        val notificationMessageInfo = expectedNotificationTopic?.let {
            val lastNotificationMessageForTopic = findLastMessageForTopic(expectedNotificationTopic, sortedMessages).second

            val messageSentForTopic = lastNotificationMessageForTopic?.let {
                MessageSent(it.message, it.error)
            }

            MessageInfo(expectedNotificationTopic, messageSentForTopic, false)
        }

        val end = System.currentTimeMillis()
        val duration = Duration(start, end)

        return TestExecutionResult(requestTopic, replyTopic, messageErrors, TestReportBreakdown(requestMessageInfo, replyMessageInfo, notificationMessageInfo), duration)
    }

    /**
     * Returns the last message on the topic, or null. Its error is the message's own error if set,
     * otherwise every verification error mentioning the topic joined by newlines, or null when
     * none match.
     */
    private fun sentMessageFor(
        topic: String,
        sortedMessages: List<MessageAndMaybeError>,
        messageErrors: List<String>): MessageSent? {
        val requestMessageFromTopic = findLastMessageForTopic(topic, sortedMessages).second

        if (requestMessageFromTopic != null) {
            val error = requestMessageFromTopic.error ?: messageErrors.filter { it.contains(requestMessageFromTopic.message.topic) }.joinToString("\n").trim().ifEmpty { null }
            return MessageSent(requestMessageFromTopic.message, error)
        }

        return null
    }

    /**
     * The example must be a JSON object, or the cast fails. An existing headers object is reused,
     * otherwise one is created, and the correlation value is written as a number.
     */
    private fun addCorrelationHeader(message: String, correlationNumber: Int): String {
        val mapper = ObjectMapper().registerKotlinModule()
        val rootNode = mapper.readTree(message) as ObjectNode
        val headersNode = rootNode.path("headers") as? ObjectNode ?: rootNode.putObject("headers")
        headersNode.put(correlationHeaderName, correlationNumber)
        return mapper.writeValueAsString(rootNode)
    }

    private fun isNotCreateTest() = !testName(this).startsWith("create")

    private fun findLastMessageForTopic(topicName: String, allMessagesSorted: List<MessageAndMaybeError>): Pair<String, MessageAndMaybeError?> {
        return Pair(topicName, allMessagesSorted.findLast { it.message.topic == topicName })
    }

    /**
     * For length 7, min is 1000000 and max 9999999; both ends can be drawn because the upper bound
     * passed to nextInt is max + 1.
     */
    private fun randomNumberOfLength(length: Int = 7): Int {
        if (length < 1) {
            throw IllegalArgumentException("Number length must be at least 1")
        }
        val min = (10.0.pow(length - 1)).toInt()  // Smallest number with the given length
        val max = (10.0.pow(length)).toInt() - 1 // Largest number with the given length
        return Random.nextInt(min, max + 1)
    }

    private fun triggerRequest(kafkaMock: KafkaMockV2, store: Store, correlationNumber: Int): TriggerResult {
        // An empty example sends nothing and yields an empty TriggerResult, but expectations and
        // waits still follow.
        if (example.isEmpty()) {
            return TriggerResult(emptyList())
        }
        // The correlation header is added before store overrides are applied to the example.
        val exampleWithCorrelationId = addCorrelationHeader(example, correlationNumber)
        val exampleWithOverrides = store.updateWithDataFromStore(requestTopic, exampleWithCorrelationId)
        return kafkaMock.trigger(requestTopic, listOf(exampleWithOverrides))
    }

    /**
     * Request and reply expectations carry the correlation header, but the notification
     * expectation does not.
     */
    private fun setupExpectations(kafkaMock: KafkaMockV2, correlationHeader: Map<String, String>) {
        val numberOfMessages = 1

        val requestAndReplyTopicExpectations = listOf(
            Expectation(requestTopic, numberOfMessages, correlationHeader),
            Expectation(replyTopic, numberOfMessages, correlationHeader)
        )
        val expectedNotificationTopic = workflow.events[replyTopic]
        val notificationTopicExpectation = expectedNotificationTopic?.let {
            listOf(
                Expectation(it, numberOfMessages)
            )
        } ?: emptyList()
        kafkaMock.setExpectations(requestAndReplyTopicExpectations + notificationTopicExpectation)
    }

}

/**
 * Valid messages come first in the merged list, and sortedBy is stable, so a valid and an invalid
 * message with the same offset keep that order.
 */
private fun allMessagesSortedByOffset(kafkaMock: KafkaMockV2): List<MessageAndMaybeError> {
    val invalidMessages = kafkaMock.invalidMessages.map { MessageAndMaybeError(it) }
    val validMessages = kafkaMock.validMessages.map { MessageAndMaybeError(it) }

    return (validMessages + invalidMessages).sortedBy { it.message.offset }
}
