/*
 * Runs one send-then-receive contract check over Kafka topics and turns its outcome into a
 * ContractTestResult. execute resolves the outgoing message through the store and
 * ExampleProcessor, registers one expectation per reply topic, publishes through the
 * AsyncTestExecutor, and then blocks on AwaitFirstReply to collect the reply. Each exit path
 * builds its own breakdown: resolution failure, send failure, an exception while awaiting, a
 * negative scenario, reply validation failure or success. DefaultIfNotExists and TopicOfMessage
 * are function objects handed to ExampleProcessor and joinToString.
 */
package io.ralraro.async.test

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.executor.AsyncTestExecutor
import io.ralraro.async.models.ContractTestBreakdown
import io.ralraro.async.models.ContractTestResult
import io.ralraro.async.models.Duration
import io.ralraro.async.models.Expectation
import io.ralraro.async.models.KafkaMessage
import io.ralraro.async.models.MessageBreakdown
import io.ralraro.async.models.OperationType
import io.ralraro.async.models.SendReceiveMessageResult
import io.ralraro.async.utils.NEGATIVE_RESILIENCY_TEST_ID
import io.ralraro.async.utils.consoleLogWithTestTag
import io.ralraro.async.utils.newLine
import io.ralraro.core.pattern.parsedValue
import io.ralraro.core.value.Value
import io.ralraro.kafka.test.Store
import io.ralraro.test.ExampleProcessor
import io.ralraro.test.SubstitutionType
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Holds one example: the message to publish and the replies expected for it. store can optionally
 * supply header data, and isPartial is passed on unchanged to the reply await.
 */
class SendReceiveContractTest(
    val specificationName: String,
    val exampleName: String,
    val sendMessage: KafkaMessage,
    val receiveMessages: List<KafkaMessage>,
    val store: Store? = null,
    val isPartial: Boolean = false
) : AsyncContractTest() {

    /**
     * The reported test name is exampleName as it stands, and it labels the breakdown built in
     * execute.
     */
    override val testName: String
        get() {
            val sendChannelName = sendMessage.topic
            val receiveChannelNames = receiveMessages.joinToString(", ", transform = TopicOfMessage)
            return exampleName
        }

    /**
     * A test counts as negative when its example name contains NEGATIVE_RESILIENCY_TEST_ID, and it
     * then expects no replies on any topic.
     */
    private val isNegativeScenario: Boolean
        get() = exampleName.contains(NEGATIVE_RESILIENCY_TEST_ID)

    override fun execute(testExecutor: AsyncTestExecutor): ContractTestResult {
        val startTime = System.currentTimeMillis()
        // If resolution throws, nothing is sent and no expectation is registered. The result
        // carries a breakdown with only the two names, plus the exception message or a fixed
        // fallback text.
        val resolvedSendMessage = try {
            getResolvedSendMessage()
        } catch (e: Exception) {
            val fallbackBreakdown = ContractTestBreakdown(
                specificationName = specificationName,
                exampleName = exampleName,
            )

            return ContractTestResult(
                specificationName = specificationName,
                duration = Duration(startTime, System.currentTimeMillis()),
                isSuccess = false,
                testBreakdown = fallbackBreakdown,
                errorMessage = e.message ?: "Some error occurred while resolving the message to be sent",
            )
        }
        val sendMessageBreakdown = MessageBreakdown.from(resolvedSendMessage)
        val breakdown = ContractTestBreakdown(
            specificationName = specificationName,
            exampleName = testName,
            request = sendMessageBreakdown,
            replies = receiveMessages.map { MessageBreakdown.from(it) }
        )

        // Every reply topic gets an expectation before the message is published, with count 0 in a
        // negative scenario and 1 otherwise.
        val expectations = receiveMessages.map {
            Expectation(
                topic = it.topic,
                count = if(isNegativeScenario) 0 else 1
            )
        }
        testExecutor.addExpectations(expectations)

        val sendResult = testExecutor.sendMessage(
            topic = resolvedSendMessage.topic,
            operationType = OperationType.PUBLISH,
            message = resolvedSendMessage
        )

        // On a failed send no await happens. reportSendFailure marks the request with the error
        // and every reply as skipped.
        if (!sendResult.success) {
            return reportSendFailure(breakdown, sendResult.message, startTime)
        }

        // Carries the awaited replies out of runBlocking. It stays null only if the await never
        // completed, and the catch below already turns that case into a failed result.
        val allReceiveMessages = AtomicReference<List<Pair<KafkaMessage, SendReceiveMessageResult>>?>()
        try {
            // runBlocking blocks the calling thread until the reply await finishes. Any exception
            // from it yields a failure whose breakdown has its replies set to null.
            runBlocking {
                allReceiveMessages.set(awaitMessagesInParallel(receiveMessages, testExecutor, resolvedSendMessage))
            }
        } catch (e: Exception) {
            return ContractTestResult(
                specificationName = specificationName,
                duration = Duration(startTime, System.currentTimeMillis()),
                isSuccess = false,
                testBreakdown = breakdown.copy(replies = null),
                errorMessage = "Message successfully sent on request topic but no reply message received on the reply topic"
            )
        }

        // The await above still runs in negative scenarios. The verdict comes from summing the
        // executor's message counts over all reply topics; for example, counts 0 and 2 give 2,
        // which is a failure.
        if (isNegativeScenario) {
            val replyCount = receiveMessages.fold(0) { count, message -> count + testExecutor.getTopicMessageCount(message.topic) }
            return if (replyCount > 0) {
                reportUnexpectedMessages(
                    breakdown,
                    testExecutor,
                    startTime,
                    allReceiveMessages.get() ?: throw UninitializedPropertyAccessException()
                )
            } else {
                consoleLogWithTestTag("No messages were received on subscribe topics as expected.")
                ContractTestResult(
                    specificationName = specificationName,
                    duration = Duration(startTime, System.currentTimeMillis()),
                    isSuccess = true,
                    testBreakdown = breakdown
                )
            }
        }
        val receivedMessages = allReceiveMessages.get() ?: throw UninitializedPropertyAccessException()
        // Outside negative scenarios, a single unsuccessful pair fails the whole test, and each
        // failing reply breakdown carries its own result message.
        val isFailure = receivedMessages.any { !it.second.success }
        if (isFailure) {
            val replyBreakdowns = toBreakdowns(receivedMessages)
            return ContractTestResult(
                specificationName = specificationName,
                duration = Duration(startTime, System.currentTimeMillis()),
                isSuccess = false,
                testBreakdown = breakdown.copy(replies = replyBreakdowns)
            )
        }

        // On success the request breakdown takes the resolved payload and parsed headers. The
        // replies are rebuilt from the messages the executor returned, not from the expected ones.
        val sendBreakdown =
            breakdown.request?.copy(payload = resolvedSendMessage.payload, headers = resolvedSendMessage.parsedHeaders())

        return ContractTestResult(
            specificationName = specificationName,
            duration = Duration(startTime, System.currentTimeMillis()),
            isSuccess = true,
            testBreakdown = breakdown.copy(replies = receivedMessages.map { MessageBreakdown.from(it.first) }, request = sendBreakdown)
        )
    }

    private fun getResolvedSendMessage(): KafkaMessage {
        // Only the headers are taken from the store-updated message; payload and topic come from the original
        val storeResolvedHeaders = store?.updateWithDataFromStore(sendMessage)?.headers ?: sendMessage.headers
        // When a store is present it may supply the headers. The Parameters header and the payload
        // are then resolved by ExampleProcessor, with DefaultIfNotExists passed as the fallback
        // lookup.
        val resolvedHeaders = headersWithResolvedParameters(storeResolvedHeaders)
        val resolvedPayload = ExampleProcessor.resolve(
            parsedValue(sendMessage.payload),
            DefaultIfNotExists(ExampleProcessor)
        ).toStringLiteral()
        return sendMessage.copy(payload = resolvedPayload, headers = resolvedHeaders)
    }

    @Suppress("UNCHECKED_CAST")
    private fun headersWithResolvedParameters(headers: Map<String, String>): Map<String, String> {
        // Headers without a Parameters key come back unchanged. Otherwise that value is read as
        // JSON into a map, resolved, re-serialized and written back under the same key, leaving
        // the other headers as they were. A parse or cast error here propagates to execute as a
        // resolution failure.
        if(headers.containsKey("Parameters").not()) return headers
        val headersAsMap = ObjectMapper().readValue(headers.getValue("Parameters"), Map::class.java)!! as Map<String, Any>
        val resolvedHeaders = ExampleProcessor.resolveAny(
            headersAsMap,
            DefaultIfNotExists(ExampleProcessor)
        )
        val resolvedHeadersAsString = ObjectMapper().writeValueAsString(resolvedHeaders)
        return headers + mapOf("Parameters" to resolvedHeadersAsString)
    }

    /**
     * Builds reply breakdowns from the await results and adds an error to each one whose topic has
     * a nonzero count in the executor. For example, 3 messages on a topic give "expected to
     * receive 0 messages but it received 3 messages instead."
     */
    private fun reportUnexpectedMessages(
        breakdown: ContractTestBreakdown,
        testExecutor: AsyncTestExecutor,
        startTime: Long,
        allReceiveMessages: List<Pair<KafkaMessage, SendReceiveMessageResult>>
    ): ContractTestResult {
        val resultIfFailed = toBreakdowns(allReceiveMessages).map {
            val count = testExecutor.getTopicMessageCount(it.topic)
            when {
                count > 0 -> {
                    it.copy(errorMessage = "Topic ${it.topic} was expected to receive 0 messages but it received $count messages instead.")
                }
                else -> it
            }
        }
        return ContractTestResult(
            specificationName = specificationName,
            duration = Duration(startTime, System.currentTimeMillis()),
            isSuccess = false,
            testBreakdown = breakdown.copy(replies = resultIfFailed)
        )
    }

    /**
     * Used only when publishing fails. The request breakdown gets the error text framed by line
     * breaks, and each reply breakdown is marked skipped; either stays null if the breakdown had
     * none.
     */
    private fun reportSendFailure(
        breakdown: ContractTestBreakdown,
        errorText: String,
        startTime: Long
    ): ContractTestResult {
        val failedRequestBreakdown =
            breakdown.request?.copy(errorMessage = "Failed to send message on topic: ${sendMessage.topic} due to the following error:${newLine}$errorText${newLine}")
        val skippedReceiveBreakdowns = breakdown.replies?.map {
            it.copy(
                errorMessage = "Skipped the reply message validation on topic ${it.topic} since the request message was not sent",
                isSkipped = true
            )
        }
        return ContractTestResult(
            specificationName = specificationName,
            duration = Duration(startTime, System.currentTimeMillis()),
            isSuccess = false,
            testBreakdown = breakdown.copy(
                request = failedRequestBreakdown,
                replies = skippedReceiveBreakdowns
            )
        )
    }

    /**
     * Maps each awaited message with its result. A failed result puts its message into the
     * breakdown's errorMessage, while a successful one keeps the plain breakdown.
     */
    private fun toBreakdowns(allReceiveMessages: List<Pair<KafkaMessage, SendReceiveMessageResult>>): List<MessageBreakdown> {
        return allReceiveMessages.map { (kafkaMessage, result) ->
            if (!result.success) {
                MessageBreakdown.from(kafkaMessage).copy(errorMessage = result.message)
            } else {
                MessageBreakdown.from(kafkaMessage)
            }
        }
    }

    /**
     * Awaits only the first reply message, on Dispatchers.IO, and wraps that single pair in a
     * one-element list. An empty list returns an empty result without touching the executor, and
     * execute then treats it as a success.
     */
    internal suspend fun awaitMessagesInParallel(
        receiveMessages: List<KafkaMessage>,
        testExecutor: AsyncTestExecutor,
        sendMessage: KafkaMessage
    ): List<Pair<KafkaMessage, SendReceiveMessageResult>> {
        if(receiveMessages.isEmpty()) return emptyList()
        val deferredResults = withContext(Dispatchers.IO) {
            async(block = AwaitFirstReply(testExecutor, receiveMessages, this@SendReceiveContractTest, sendMessage)).await()
        }
        return listOf(deferredResults)
    }
}

/**
 * Function object that gives joinToString the topic of each message.
 */
internal object TopicOfMessage : (KafkaMessage) -> CharSequence {
    override fun invoke(message: KafkaMessage): CharSequence = message.topic
}

// Bound reference to ExampleProcessor::defaultIfNotExits
internal class DefaultIfNotExists(
    private val receiver: ExampleProcessor,
) : (String, SubstitutionType) -> Value {
    override fun invoke(name: String, type: SubstitutionType): Value =
        receiver.defaultIfNotExits(name, type)
}

// Waits for the reply to the sent message on the first subscribe topic
internal class AwaitFirstReply(
    private val testExecutor: AsyncTestExecutor,
    private val receiveMessages: List<KafkaMessage>,
    private val test: SendReceiveContractTest,
    private val sendMessage: KafkaMessage
) : suspend (CoroutineScope) -> Pair<KafkaMessage, SendReceiveMessageResult> {

    /**
     * Calls awaitMessageOnTopic with the first reply's topic and message, the test's isPartial
     * flag and the resolved send message. receiveMessages must be non-empty, which
     * awaitMessagesInParallel checks before creating this object.
     */
    override suspend fun invoke(scope: CoroutineScope): Pair<KafkaMessage, SendReceiveMessageResult> {
        return testExecutor.awaitMessageOnTopic(
            receiveMessages.first().topic,
            OperationType.SUBSCRIBE,
            receiveMessages.first(),
            test.isPartial,
            sendMessage
        )
    }
}
