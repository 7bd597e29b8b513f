package io.ralraro.async.executor

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.client.KafkaClient
import io.ralraro.async.feature.AsyncFeature
import io.ralraro.async.models.Expectation
import io.ralraro.async.models.KafkaMessage
import io.ralraro.async.models.KafkaMessageError
import io.ralraro.async.models.MessageData
import io.ralraro.async.models.OperationType
import io.ralraro.async.models.SendReceiveMessageResult
import io.ralraro.async.models.VerificationResult
import io.ralraro.async.spec.AsyncApiSpecification
import io.ralraro.async.test.AsyncContractTest
import io.ralraro.async.utils.KAFKA_HOST
import io.ralraro.async.utils.KAFKA_PORT
import io.ralraro.async.utils.consoleLogWithTestTag
import io.ralraro.async.utils.getOverlayContent
import io.ralraro.async.utils.newLine
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.parsedJSON
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.utilities.exitWithMessage
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Runs async contract tests against a Kafka broker. Every message arriving on a topic from the
 * given features is checked against its schema and filed as valid or invalid. awaitMessageOnTopic,
 * getTopicMessageCount and verifyExpectations then read those records.
 */
class RequestReplyAsyncTestExecutor(
    private val asyncFeatures: List<AsyncFeature>,
    private val messageWaitTimeoutInMilliseconds: Int = 5000
) : AsyncTestExecutor {
    /**
     * Host and port come from system properties, falling back to localhost and 9092. A non-numeric
     * port property makes toInt throw while the executor is being constructed.
     */
    private val kafkaHost = System.getProperty(KAFKA_HOST) ?: "localhost"
    private val kafkaPort = System.getProperty(KAFKA_PORT)?.toInt() ?: 9092
    private val kafkaClient = KafkaClient(kafkaHost, kafkaPort)

    /**
     * Holds one channel map per feature. topics flattens their keys without removing duplicates,
     * so a topic declared in two features appears twice in the list passed to createTopics,
     * subscribe and deleteTopics.
     */
    private val channelPatternsByFeature = asyncFeatures.map { it.channelPatterns }
    private val topics = channelPatternsByFeature.flatMap { it.keys }

    /**
     * These lists can gain entries from the subscriber callback while other code iterates them.
     * Copy-on-write means each iteration sees a fixed snapshot. processReceivedMessage adds every
     * valid message to both messageHistory and validMessageHistory.
     */
    private val messageHistory = CopyOnWriteArrayList<KafkaMessage>()
    private val invalidMessageHistory = CopyOnWriteArrayList<KafkaMessageError>()
    private val validMessageHistory = CopyOnWriteArrayList<KafkaMessage>()

    private val topicMessageCounts = mutableMapOf<String, Int>()
    private var expectedMessageCounts = mutableMapOf<String, Int>()

    /**
     * Returns the live list itself, so a caller holding it sees messages added later.
     */
    val validMessages: List<KafkaMessage>
        get() = validMessageHistory

    val invalidMessages: List<KafkaMessageError>
        get() = invalidMessageHistory

    /**
     * The interface entry point never creates topics.
     */
    override fun start() {
        start(false)
    }

    /**
     * The broker check comes first, and exitWithMessage ends the run when no server answers.
     * Topics are created before the subscriber is registered. Each record is destructured into
     * topic, payload and headers and handed to onMessageReceived.
     */
    fun start(createTopics: Boolean = false) {
        if (!kafkaClient.isKafkaServerRunning())
            exitWithMessage("Could not find any Kafka server running on $kafkaHost:$kafkaPort")

        if (createTopics) {
            consoleLogWithTestTag("Creating topics present in the specification...")
            kafkaClient.createTopics(topics)
        }

        kafkaClient.subscribe(topics) { (topic, message, headers) ->
            onMessageReceived(topic, message, headers)
        }
    }

    override fun stop(deleteTopics: Boolean): VerificationResult {
        return stop(1000, deleteTopics)
    }

    /**
     * clearState runs first, so after stop the histories and counts read empty. Once the calls
     * before the return complete, the result is always a successful VerificationResult.
     */
    fun stop(waitTimeoutInMilliseconds: Int = 10000, deleteTopics: Boolean = false): VerificationResult {
        clearState()
        kafkaClient.checkIfAnyMessagesAreUnconsumed()

        if (deleteTopics)
            kafkaClient.deleteTopics(topics)

        kafkaClient.shutdownSubscriber()

        return VerificationResult(true)
    }

    /**
     * Returns 0 for a topic that has had no valid message counted since the last clearState.
     */
    @Synchronized
    override fun getTopicMessageCount(topic: String): Int {
        return topicMessageCounts.getOrDefault(topic, 0)
    }

    /**
     * Parses the expected message once with the pattern for this topic and operation. Each valid
     * message already received on the topic is then parsed to type and matched against it. Throws
     * ContractException when no feature has a pattern for the pair.
     */
    private fun verifyReceivedMessage(
        topic: String,
        operation: String,
        message: KafkaMessage,
        log: Boolean = false
    ): VerificationResult {
        val (messagePattern, resolver) =
            asyncFeatures
                .mapNotNull { it.findMessagePatternAndResolver(topic, operation) }
                .firstOrNull() ?: throw ContractException("Could not find topic ${topic}")
        // The expected message's headers are serialized once and reused for every candidate, so
        // candidates are compared on their payloads while sharing these headers.
        val headerString = ObjectMapper().writeValueAsString(message.headers)
        val parsed = messagePattern.parse(MessageData(message.payload, headerString), resolver)

        var messagePayload: String? = null

        // Search from the most recently received message backwards
        val success = validMessages.filter { it.topic == topic }.let {
            // lastOrNull on a list walks backwards and stops at the first match. messagePayload is
            // overwritten for every candidate examined. For received A, B, C with no match, the
            // scan checks C, B, then A, leaving A. With no messages on the topic it stays null.
            it.lastOrNull { receivedMessage ->
                if (log)
                    // When logging is on, each examined candidate is printed with the expected
                    // message's headers, not its own.
                    consoleLogWithTestTag(
                        "Received a message on topic: $topic: ${kafkaClient.prettyPrintedMessage(
                            receivedMessage.payload,
                            headers = message.headers
                        )}"
                    )

                messagePayload = receivedMessage.payload

                when (messagePattern.parseToType(MessageData(receivedMessage.payload, headerString), resolver)
                    .matches(parsed, resolver))
                {
                    is Result.Success -> true
                    else -> false
                }
            }
        }

        // messagePayload is a var captured by the lambda, so Kotlin cannot smart-cast it and needs
        // the explicit non-null assertion.
        val valueAsJsonString = if (messagePayload != null)
            parsedJSON(messagePayload!!).toStringLiteral()
        else
            "-"

        // On failure the errors hold a topic line and an expected-versus-actual line. The actual
        // part is the last payload examined, or "-".
        return if (success != null)
            VerificationResult(true, messagePayload = valueAsJsonString)
        else
            VerificationResult(
                false,
                listOf(
                    "Did not receive expected message on topic: $topic.",
                    "Expected : ${parsedJSON(message.payload).toStringLiteral()}${newLine}But actual was : $valueAsJsonString"
                ),
                valueAsJsonString
            )
    }

    override fun sendMessage(
        topic: String,
        operationType: OperationType,
        message: KafkaMessage
    ): SendReceiveMessageResult {
        consoleLogWithTestTag(
            "Publishing message on topic - $topic: ${kafkaClient.prettyPrintedMessage(message.payload, headers = message.headers)}"
        )

        // A null return from publishMessage means success; otherwise the error's message becomes
        // the failure text.
        val error = kafkaClient.publishMessage(topic, message.payload, message.headers)

        return SendReceiveMessageResult(error == null, error?.message.orEmpty())
    }

    override fun awaitMessageOnTopic(
        topic: String,
        operationType: OperationType,
        responseMessage: KafkaMessage,
        isPartial: Boolean,
        requestMessage: KafkaMessage
    ): Pair<KafkaMessage, SendReceiveMessageResult> {
        // An example response that does not fit its schema fails straight away, without waiting
        // for any message.
        val (isValidExampleMessage, exampleValidationError) = validateExampleMessage(
            topic,
            operationType,
            responseMessage
        )
        if (!isValidExampleMessage) return Pair(
            responseMessage,
            SendReceiveMessageResult(false, exampleValidationError)
        )

        consoleLogWithTestTag(
            "Awaiting message on topic: $topic: ${kafkaClient.prettyPrintedMessage(responseMessage.payload, headers = responseMessage.headers)}"
        )

        // Polls every 100 ms, verifying before each sleep. With the 5000 ms default, a miss gives
        // 50 sleeps and 51 checks before wait reaches 5000. No ContractException can arise here,
        // because validateExampleMessage already returned early when this same topic and operation
        // lookup found nothing.
        var wait = 0
        while (!verifyReceivedMessage(topic, operationType.toString(), responseMessage).success && wait < messageWaitTimeoutInMilliseconds) {
            Thread.sleep(100)
            wait += 100
        }

        // A final logged check reports on whatever has arrived by now, including messages that
        // came after the loop's last check.
        val verificationResult =
            verifyReceivedMessage(topic, operationType.toString(), responseMessage, true)

        // The returned payload is the verification's JSON string literal, or "-" when nothing was
        // received on the topic.
        val message = responseMessage.copy(payload = verificationResult.messagePayload)

        return Pair(
            message,
            SendReceiveMessageResult(
                verificationResult.success,
                verificationResult.errors.joinToString(newLine)
            )
        )
    }

    override fun addExpectations(expectations: List<Expectation>) {
        // Validation runs before any count changes, so a call naming an unknown topic leaves the
        // expectations untouched.
        validateExpectations(expectations)
        // Counts for a repeated topic add up: expectations of 2 and 3 on the same topic give 5.
        expectations.forEach { expectation ->
            expectedMessageCounts[expectation.topic] =
                expectedMessageCounts.get(expectation.topic)?.plus(expectation.count) ?: expectation.count
        }
    }

    /**
     * Returns true with an empty message only when the example both parses and matches. Any
     * Throwable from parsing, or a match failure with the payload as breadcrumb, becomes the false
     * branch's text.
     */
    private fun validateExampleMessage(
        topic: String,
        type: OperationType,
        message: KafkaMessage
    ): Pair<Boolean, String> {
        val (pattern, resolver) =
            asyncFeatures.mapNotNull {
                it.findMessagePatternAndResolver(topic, type.toString())
            }.firstOrNull()
                ?: return Pair(
                    false,
                    "Could not find a ${type} message schema for topic ${topic}"
                )

        val headers = ObjectMapper().writeValueAsString(message.headers)
        val messageData = MessageData(
            payload = message.payload,
            headers = headers
        )
        val prettyPrintedMessage = kafkaClient.prettyPrintedMessage(message.payload, false, message.headers)
        val parsedValue = try {
            pattern.parse(
                messageData,
                resolver
            )
        } catch (e: Throwable) {
            return Pair(
                false,
                "Error parsing the example message: ${prettyPrintedMessage}${exceptionCauseMessage(e)}"
            )
        }

        val result = pattern.matches(
            parsedValue,
            resolver
        ).breadCrumb(message.payload)

        if (result is Result.Failure) {
            return Pair(
                false,
                "Invalid example message: ${prettyPrintedMessage}${result.reportString()}"
            )
        }

        return Pair(true, "")
    }

    private fun onMessageReceived(topic: String, payload: String, headers: Map<String, String>) {
        processReceivedMessage(KafkaMessage(topic, payload, headers))
    }

    private fun processReceivedMessage(message: KafkaMessage) {
        // A received message's schema is looked up as PUBLISH first, then SUBSCRIBE, taking the
        // first feature that has one. A message on a topic with neither is logged and dropped, and
        // is recorded in no history.
        val (pattern, resolver) =
            (asyncFeatures.mapNotNull {
                it.findMessagePatternAndResolver(
                    message.topic,
                    OperationType.PUBLISH.toString()
                )
            }.firstOrNull()
                ?: asyncFeatures.mapNotNull {
                    it.findMessagePatternAndResolver(
                        message.topic,
                        OperationType.SUBSCRIBE.toString()
                    )
                }.firstOrNull())
                ?: run {
                    consoleLogWithTestTag("Could not find a message schema for topic ${message.topic}")
                    return
                }

        val headers = ObjectMapper().writeValueAsString(message.headers)
        val parsedValue = try {
            pattern.parse(
                MessageData(
                    payload = message.payload,
                    headers = headers
                ),
                resolver
            )
        } catch (e: Throwable) {
            consoleLogWithTestTag("Error parsing the message received on topic ${message.topic}: $message")
            consoleLogWithTestTag(exceptionCauseMessage(e))

            // Parse failures go only to the invalid history and are never counted.
            invalidMessageHistory.add(KafkaMessageError(message, exceptionCauseMessage(e)))

            return
        }

        val result = pattern.matches(
            parsedValue,
            resolver
        ).breadCrumb(message.topic)

        if (result is Result.Failure) {
            consoleLogWithTestTag("Message received on topic ${message.topic} is invalid: $message ${result.reportString()}${newLine}")
            invalidMessageHistory.add(KafkaMessageError(message, result.reportString()))

            return
        }

        // Only valid messages reach messageHistory and the counts. awaitMessages and
        // verifyExpectations therefore count valid messages alone.
        validMessageHistory.add(message)
        messageHistory.add(message)
        incrementTopicCount(message.topic)
    }

    /**
     * Locks the same monitor as getTopicMessageCount, clearState and the block in
     * verifyExpectations.
     */
    @Synchronized
    private fun incrementTopicCount(topic: String) {
        topicMessageCounts[topic] =
            (topicMessageCounts[topic] ?: 0) + 1
    }

    /**
     * messageHistory and validMessages receive the same additions and are cleared together, so the
     * first two sections list the same entries.
     */
    fun printState() {
        consoleLogWithTestTag("Message History")
        messageHistory.forEach { consoleLogWithTestTag(it) }
        consoleLogWithTestTag()

        consoleLogWithTestTag("Valid Messages")
        validMessages.forEach { consoleLogWithTestTag(it) }
        consoleLogWithTestTag()

        consoleLogWithTestTag("Invalid Messages")
        invalidMessages.forEach { consoleLogWithTestTag(it) }
    }

    /**
     * Expectations are wiped as well, so addExpectations must be called again after a clear or a
     * stop.
     */
    @Synchronized
    fun clearState() {
        messageHistory.clear()
        validMessageHistory.clear()
        invalidMessageHistory.clear()

        topicMessageCounts.clear()

        expectedMessageCounts.clear()
    }

    /**
     * Waits on the total number of valid messages across all topics, not per topic. It returns
     * quietly on timeout, leaving the shortfall for the caller to find. With count 3 and timeout
     * 10000, it polls at most 100 times.
     */
    fun awaitMessages(
        count: Int = 1,
        timeout: Int = 10000
    ) {
        var timeWaited = 0

        while (messageHistory.size < count && timeWaited < timeout) {
            consoleLogWithTestTag("Awaiting messages...")
            Thread.sleep(100)
            timeWaited += 100
        }
    }

    private fun validateExpectations(expectations: List<Expectation>) {
        // Holds the same topic keys as topics, duplicates included.
        val knownTopics = channelPatternsByFeature.flatMap { it.keys }
        val unknownTopics =
            expectations.map { it.topic }.filter { !knownTopics.contains(it) }

        if (unknownTopics.isNotEmpty())
            throw ContractException("The following topics: (${unknownTopics.joinToString(
                transform = QuoteString
            )}) were not found in any specification")
    }

    fun verifyExpectations(timeout: Int = 10000): VerificationResult {
        // With no expectations the summed count is 0, so awaitMessages returns at once. The
        // Verifier is built under the lock so the counts cannot change while it reads them.
        awaitMessages(expectedMessageCounts.values.sum(), timeout)

        return synchronized(this) { Verifier(expectedMessageCounts, topicMessageCounts, invalidMessages).result() }
    }

    override fun generateContractTests(): Sequence<AsyncContractTest> {
        // Each feature's tests are collected eagerly, in feature order, before being wrapped as a
        // sequence.
        return asyncFeatures.flatMap { it.generateContractTests() }.asSequence()
    }

    companion object {
        @JvmStatic
        fun fromAsyncAPIFiles(
            specificationPaths: List<String>,
            messageWaitTimeoutInMilliseconds: Int = 10000
        ): RequestReplyAsyncTestExecutor {
            // A file that throws ContractException is logged and skipped, so the executor can end
            // up with fewer features than paths. Other exceptions propagate. The wait timeout here
            // defaults to 10000 ms, against 5000 in the constructor.
            val asyncApiSpecification = specificationPaths.mapNotNull { specificationPath ->
                try {
                    AsyncApiSpecification.fromFile(
                        specificationPath,
                        overlayContent = getOverlayContent(File(specificationPath))
                    )
                } catch (e: ContractException) {
                    consoleLogWithTestTag(e.errorMessage)
                    null
                }
            }

            return RequestReplyAsyncTestExecutor(
                asyncFeatures = asyncApiSpecification.map { it.toAsyncFeature() },
                messageWaitTimeoutInMilliseconds = messageWaitTimeoutInMilliseconds
            )
        }
    }
}
