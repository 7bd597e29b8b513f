/*
 * Runs AsyncAPI v3 contract tests over Kafka in a request-reply style: it publishes example
 * requests, then polls for a matching reply among the messages its subscriber has already
 * consumed. Once start subscribes to every spec topic, each incoming message goes through
 * handleReceivedMessage into matchReceivedMessage, which checks it against the spec and records it
 * in the shared thread-safe lists and per-topic counters. sendMessage checks an outgoing message
 * with the same matcher without recording it. awaitMessageOnTopic polls verifyReceivedMessage,
 * which searches the recorded messages newest first. Expectations added through addExpectations
 * are checked by verifyExpectations against the counters, and clearState resets all of this state,
 * so start should come before any send or await.
 */
package io.ralraro.async.v3.executor

import com.fasterxml.jackson.databind.ObjectMapper

import io.ralraro.async.client.KafkaClient
import io.ralraro.async.executor.AsyncTestExecutor
import io.ralraro.async.executor.QuoteString
import io.ralraro.async.executor.Verifier
import io.ralraro.async.models.Expectation
import io.ralraro.async.models.KafkaMessage
import io.ralraro.async.models.KafkaMessageError
import io.ralraro.async.models.MessageData
import io.ralraro.async.models.MessageValue
import io.ralraro.async.models.OperationType
import io.ralraro.async.models.SendReceiveMessageResult
import io.ralraro.async.models.VerificationResult
import io.ralraro.async.patterns.MessagePattern
import io.ralraro.async.test.AsyncContractTest
import io.ralraro.async.utils.KAFKA_HOST
import io.ralraro.async.utils.KAFKA_PORT
import io.ralraro.async.utils.consoleLogWithTestTag
import io.ralraro.async.utils.getOverlayContent
import io.ralraro.async.utils.newLine
import io.ralraro.async.v3.feature.AsyncFeatureV3
import io.ralraro.async.v3.spec.AsyncApiSpecificationV3
import io.ralraro.async.v3.validator.ExamplePostValidator
import io.ralraro.core.PARTIAL_KEYCHECK
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.AnythingPattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.parsedValue
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.utilities.exitWithMessage
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.core.value.emptyString
import io.ralraro.kafka.test.PREFIX_PARAMETERS
import io.ralraro.kafka.test.Store
import io.ralraro.kafka.test.WORKFLOW_FILEPATH
import io.ralraro.kafka.test.config.Workflow
import io.ralraro.test.ExampleProcessor

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The plain constructor waits up to 5000 ms by default, while fromAsyncAPIFiles defaults to 10000
 * ms; store is null unless a workflow is configured.
 */
class RequestReplyAsyncTestExecutorV3(
    private val asyncFeatures: List<AsyncFeatureV3>,
    private val messageWaitTimeoutInMilliseconds: Int = 5000,
    val store: Store? = null
) : AsyncTestExecutor {

    companion object {
        @JvmStatic
        fun fromAsyncAPIFiles(specificationPaths: List<String>, messageWaitTimeoutInMilliseconds: Int = 10000): RequestReplyAsyncTestExecutorV3 {
            // The property is expected to hold a JSON array of string maps; a missing property or
            // any parse failure falls back to an empty list instead of aborting.
            val prefixParameters = System.getProperty(PREFIX_PARAMETERS)?.let {
                try {
                    ObjectMapper().readValue(it, List::class.java) as List<Map<String, String>>
                } catch (_: Exception) {
                    emptyList()
                }
            } ?: emptyList()

            // A spec that raises ContractException is logged and dropped by mapNotNull, so the
            // remaining specs still produce features and one bad file does not stop the run.
            val features = specificationPaths.mapNotNull {
                try {
                    val overlayContent = getOverlayContent(File(it))
                    AsyncApiSpecificationV3.from(it, overlayContent, prefixParameters)
                } catch (e: ContractException) {
                    consoleLogWithTestTag(e.errorMessage)
                    null
                }
            }.map(AsyncApiSpecificationV3::toFeature)

            // A Store is created only when the workflow path property is set and not blank;
            // otherwise store stays null and every store?. call below is skipped.
            val store = System.getProperty(WORKFLOW_FILEPATH).orEmpty().takeIf { it.isNotBlank() }?.let {
                Store(Workflow.load(it, prefixParameters))
            }
            return RequestReplyAsyncTestExecutorV3(features, messageWaitTimeoutInMilliseconds, store)
        }
    }

    private val kafkaHost = System.getProperty(KAFKA_HOST) ?: "localhost"
    /**
     * A non-numeric port property makes toInt throw while the executor is being constructed.
     */
    private val kafkaPort = System.getProperty(KAFKA_PORT)?.toInt() ?: 9092
    private val kafkaClient = KafkaClient(kafkaHost, kafkaPort)

    /**
     * All topics from every feature, used for subscribing, creating and deleting topics, and for
     * checking expectation topics; a topic shared by two features appears twice.
     */
    private val topics: List<String> = asyncFeatures.flatMap { it.topics() }
    /**
     * Holds the same entries as matchedMessages; awaitMessages counts this list across all topics.
     */
    private val consumedMessages = CopyOnWriteArrayList<KafkaMessage>()
    /**
     * Copy-on-write lists allow the subscriber callback to append while polling loops read them
     * without locking.
     */
    private val messageErrors = CopyOnWriteArrayList<KafkaMessageError>()
    private val matchedMessages = CopyOnWriteArrayList<KafkaMessage>()
    /**
     * Plain maps; every access goes through the synchronized methods or the synchronized block in
     * verifyExpectations, all locking this instance.
     */
    private val topicMessageCounts = mutableMapOf<String, Int>()
    private var expectedCounts = mutableMapOf<String, Int>()
    val validMessages: List<KafkaMessage> get() = matchedMessages
    val invalidMessages: List<KafkaMessageError> get() = messageErrors

    override fun start() {
        start(false)
    }

    /**
     * Exits the process if no Kafka server is reachable, so no message is ever checked against a
     * missing broker.
     */
    fun start(createTopics: Boolean = false) {
        if (!kafkaClient.isKafkaServerRunning()) {
            exitWithMessage("Could not find any Kafka server running on $kafkaHost:$kafkaPort")
        }
        if (createTopics) {
            consoleLogWithTestTag("Creating topics present in the specification...")
            kafkaClient.createTopics(topics)
        }
        // Every delivered message is validated and, if valid, recorded, whatever test is currently
        // running.
        kafkaClient.subscribe(topics) { message ->
            handleReceivedMessage(message.topic, message.payload, message.headers)
        }
    }

    override fun stop(deleteTopics: Boolean): VerificationResult {
        return stop(1000, deleteTopics)
    }

    /**
     * State is cleared before the unconsumed-message check and subscriber shutdown; the result is
     * always success, so failures come from verifyExpectations or the await calls, not from here.
     */
    fun stop(waitTimeoutInMilliseconds: Int = 10000, deleteTopics: Boolean = false): VerificationResult {
        clearState()
        kafkaClient.checkIfAnyMessagesAreUnconsumed()
        if (deleteTopics) kafkaClient.deleteTopics(topics)
        kafkaClient.shutdownSubscriber()
        return VerificationResult(success = true)
    }

    @Synchronized
    override fun getTopicMessageCount(topic: String): Int {
        return topicMessageCounts.getOrDefault(topic, 0)
    }

    override fun generateContractTests(): Sequence<AsyncContractTest> {
        // Features are expanded eagerly with flatMap, then wrapped as a sequence.
        return asyncFeatures.flatMap { it.generateContractTests(store) }.asSequence()
    }

    /**
     * Uses the first feature that defines a pattern for this topic and operation and parses the
     * payload and JSON header string with it; throws ContractException when no feature has one.
     */
    private fun parseMessage(topic: String, operationType: String, payload: String, headers: String): MessageValue {
        val (messagePattern, resolver) = asyncFeatures.mapNotNull { feature ->
            feature.findMessagePatternAndResolver(topic, operationType)
        }.firstOrNull() ?: throw ContractException("Could not find topic $topic")

        val messageData = MessageData(payload, headers)
        return messagePattern.parse(messageData, resolver)
    }

    /**
     * Checks whether any already-consumed message on the topic matches the expected message. It
     * returns the received payload for the caller to use, or the errors and the last payload it
     * looked at.
     */
    private fun verifyReceivedMessage(
        topic: String,
        operationType: String,
        message: KafkaMessage,
        logMessages: Boolean = false,
        isPartial: Boolean,
        requestMessage: KafkaMessage
    ): VerificationResult {
        val (messagePattern, resolver) = asyncFeatures.mapNotNull { feature ->
            feature.findMessagePatternAndResolver(topic, operationType)
        }.firstOrNull() ?: throw ContractException("Could not find topic $topic")
        // Headers are serialized to JSON because MessageData takes them as a string.
        val headers = ObjectMapper().writeValueAsString(message.headers)

        val parsedMessage = parseMessage(topic, operationType, message.payload, headers)
        // The request is parsed as a "receive" message using its parsed headers, so the matcher
        // can compare the reply against it.
        val requestValue = parseMessage(requestMessage.topic, "receive", requestMessage.payload, ObjectMapper().writeValueAsString(requestMessage.parsedHeaders()))

        var receivedPayloadString: String? = null
        var receivedMessageHeaders: Map<String, String> = emptyMap()
        // A set, so identical failure reports from several candidate messages appear only once.
        val validationResults: MutableSet<String> = mutableSetOf()
        var isFoundMatch = false

        // Check the most recently received messages first
        validMessages.filter { it.topic == topic }.reversed().any { receivedMessage ->
            if (logMessages) consoleLogWithTestTag("Received a message on topic: $topic: ${kafkaClient.prettyPrintedMessage(receivedMessage.payload, headers = receivedMessage.headers)}")
            // any stops at the first match, so these variables end up holding the matched message,
            // or the oldest message examined when none matched.
            receivedPayloadString = receivedMessage.payload
            receivedMessageHeaders = receivedMessage.headers
            val messageMatchResult = matchMessage(messagePattern, receivedMessage.payload, receivedMessage.headers, resolver, parsedMessage, isPartial, requestValue)
            // The lambda's last expression, isFoundMatch, decides whether any stops.
            isFoundMatch = messageMatchResult is Result.Success
            validationResults.add(messageMatchResult.reportString())
            isFoundMatch
        }

        // "-" marks that no message on the topic had been consumed yet; otherwise the payload is
        // re-rendered as a string literal.
        val receivedPayloadAsObject = receivedPayloadString?.let { parsedValue(it).toStringLiteral() } ?: "-"

        if (!isFoundMatch) {
            val initialMessage = "Did not receive expected message on topic: $topic."
            val expectationMessage = newLine + "Expected :" + newLine + " Payload: " +
                    parsedValue(message.payload)
                        .toStringLiteral() + " " + newLine + " Headers: " + message.headers + " " + newLine +
                    "But actual was :" + newLine + " Payload: " + receivedPayloadAsObject + " " + newLine +
                    " Headers: " + receivedMessageHeaders + newLine
            // The per-candidate reports come first, followed by a summary comparing the expected
            // example with the last payload examined.
            return VerificationResult(false, validationResults.toList() + listOf(initialMessage, expectationMessage), receivedPayloadAsObject)
        }

        // After a match, the received and expected values are stored for later examples; only JSON
        // object payloads update the workflow store.
        receivedPayloadString?.let {
            try {
                val parsedReceivedMessage = parsedValue(it)
                ExampleProcessor.store(parsedReceivedMessage, parsedValue(message.payload))

                if (parsedReceivedMessage is JSONObjectValue) {
                    store?.updateWithDataFromStore(topic, it)
                }
            } catch (e: Throwable) {
                // A storage failure is printed and swallowed, so the verification still counts as
                // successful.
                println("Failed while storing received message:\n" + it)
            }
        }

        return VerificationResult(true, messagePayload = receivedPayloadAsObject)
    }

    override fun sendMessage(topic: String, operationType: OperationType, message: KafkaMessage): SendReceiveMessageResult {
        val prettyPrintedMessage = kafkaClient.prettyPrintedMessage(message.payload, headers = message.headers)
        // canSaveMessage is false, so checking the outgoing message against the spec does not add
        // it to the received lists or topic counts.
        val matchReceivedResult = matchReceivedMessage(message, false)
        if(!matchReceivedResult.isSuccess()) {
            return SendReceiveMessageResult(success = false, message = matchReceivedResult.reportString())
        }
        consoleLogWithTestTag("Publishing message on topic - $topic: $prettyPrintedMessage")
        val error = kafkaClient.publishMessage(topic, message.payload, message.headers)
        // Success means the publish returned no error; the error text, or an empty string, becomes
        // the message.
        return SendReceiveMessageResult(success = error == null, message = error?.message.orEmpty())
    }

    override fun awaitMessageOnTopic(topic: String, operationType: OperationType, responseMessage: KafkaMessage, isPartial: Boolean, requestMessage: KafkaMessage): Pair<KafkaMessage, SendReceiveMessageResult> {
        // The expected reply is checked against the SEND schema first; partial examples skip this
        // check inside validateExampleMessage.
        val (isValidationSuccess, validationErrorMessage) = validateExampleMessage(topic, OperationType.SEND, responseMessage, isPartial)
        if (!isValidationSuccess) {
            return responseMessage to SendReceiveMessageResult(success = false, message = validationErrorMessage)
        }

        var timePassed = 0
        val prettyPrintedMessage = kafkaClient.prettyPrintedMessage(responseMessage.payload, headers = responseMessage.headers)
        consoleLogWithTestTag("Awaiting message on topic: $topic: $prettyPrintedMessage")

        // Polls every 100 ms until a match or the timeout; with the default 5000 ms this is at
        // most 50 sleeps, plus this loop's checks and the final call below.
        while (!verifyReceivedMessage(topic, OperationType.SEND.toString(), responseMessage, isPartial = isPartial, requestMessage = requestMessage).success && timePassed < messageWaitTimeoutInMilliseconds) {
            timePassed += 100
            Thread.sleep(100)
        }
        // After the wait time has passed, verify once more, this time logging the received messages
        val verificationResult = verifyReceivedMessage(topic, OperationType.SEND.toString(), responseMessage, true, isPartial, requestMessage)
        // The returned message carries the actual received payload, or "-", in place of the
        // example payload, so later steps see real data.
        val updatedMessage = responseMessage.copy(payload = verificationResult.messagePayload)
        // Called with the payload even when verification failed, in which case it may be "-".
        store?.extractDataFrom(topic, verificationResult.messagePayload)
        return updatedMessage to SendReceiveMessageResult(success = verificationResult.success, message = verificationResult.errors.joinToString(newLine))
    }

    override fun addExpectations(expectations: List<Expectation>) {
        // Validates every topic before changing any count, so a bad list leaves expectedCounts
        // untouched.
        validateExpectations(expectations)
        expectations.forEach { expectation ->
            // If the topic already exists in expectedCounts, add the count to the existing value
            expectedCounts[expectation.topic] = expectedCounts[expectation.topic]?.plus(expectation.count) ?: expectation.count
        }
    }

    /**
     * The headers must match first. When the flag is set, the payload is matched against the full
     * contract and then post-validated against the request and expected example. Otherwise it is
     * matched against a pattern built from the expected example.
     */
    private fun matchMessage(messagePattern: MessagePattern, receivedPayload: String, receivedHeaders: Map<String, String>, resolverFromContract: Resolver, expectedMessage: MessageValue, shouldExecuteExamplePostValidation: Boolean, requestMessage: MessageValue): Result {
        // The contract's payload pattern turns the expected example's literal into a pattern for
        // this comparison; with no contract payload pattern, or no result, any payload is
        // accepted.
        val payloadPattern = messagePattern.payloadPattern?.let {
            it.parseToType(expectedMessage.payload?.toStringLiteral() ?: "", resolverFromContract) ?: AnythingPattern
        } ?: AnythingPattern

        // Expected headers default to "{}", and with no contract header pattern an empty object
        // pattern is used.
        val headersPattern = messagePattern.headersPattern?.let { headers ->
            headers.parseToType(expectedMessage.headers?.toStringLiteral() ?: "{}", resolverFromContract)
        } ?: JSONObjectPattern(emptyMap())
        val headersMatchResult = headersPattern.matches(receivedHeaders.toHeadersValue(messagePattern, resolverFromContract), resolverFromContract)
        // A header mismatch is returned straight away, so the payload is never examined.
        if (!headersMatchResult.isSuccess()) return headersMatchResult
        val newMessagePattern = MessagePattern(payloadPattern, headersPattern)

        // The received payload is parsed to the contract type, and a value is generated from it;
        // this stays null when the contract has no payload pattern.
        val generatedPayload = messagePattern.payloadPattern?.let { contractPayloadType ->
            contractPayloadType.parseToType(receivedPayload, resolverFromContract)?.generate(resolverFromContract)
        }

        val receivedMessageValue = MessageValue(generatedPayload, receivedHeaders.toHeadersValue(messagePattern, resolverFromContract))

        if (shouldExecuteExamplePostValidation) {
            val contractValidationResult = messagePattern.matches(receivedMessageValue, resolverFromContract)
            if (contractValidationResult !is Result.Success) return contractValidationResult
            // Post-validation needs both a generated received payload and an expected payload; if
            // either is missing, the contract match alone decides.
            if (generatedPayload == null || expectedMessage.payload == null) return contractValidationResult
            // A missing request payload becomes an empty string, and missing request headers
            // become an empty object.
            val requestPayload = requestMessage.payload ?: emptyString
            val expectedPayload = expectedMessage.payload
            val requestHeaders = requestMessage.headers ?: JSONObjectValue()
            return ExamplePostValidator.postValidate(requestPayload, generatedPayload, expectedPayload, requestHeaders)
        }
        return newMessagePattern.matches(receivedMessageValue, resolverFromContract)
    }

    /**
     * Converts raw string headers into typed values using the contract's header patterns.
     */
    private fun Map<String, String>.toHeadersValue(messagePattern: MessagePattern, resolverFromContract: Resolver): JSONObjectValue? {
        // No headers at all yields an empty object rather than null.
        if (this.isEmpty()) return JSONObjectValue()

        // Null is returned when the contract has no header pattern, or when that pattern is not an
        // object pattern.
        val headersPattern = messagePattern.headersPattern ?: return null
        return (headersPattern as? JSONObjectPattern)?.let { headers ->
            JSONObjectValue(this.mapValues { (key, value) ->
                val headerPattern = headers.pattern[key] ?: headers.pattern["$key?"]
                headerPattern?.parse(value, resolverFromContract) ?: StringValue(value)
            })
        }
    }

    /**
     * Returns (true, "") when the example is valid or partial, otherwise false with a printable
     * reason.
     */
    private fun validateExampleMessage(topic: String, operationType: OperationType, kafkaMessage: KafkaMessage, isPartial: Boolean): Pair<Boolean, String> {
        if (isPartial) return true to ""
        val (messagePattern, resolver) = asyncFeatures.mapNotNull { feature ->
            feature.findMessagePatternAndResolver(topic, operationType.toString())
        }.firstOrNull() ?: return false to "Could not find a $operationType message schema for topic $topic"

        val messageData = MessageData(kafkaMessage.payload, ObjectMapper().writeValueAsString(kafkaMessage.headers))
        val prettyExpectedMessage = kafkaClient.prettyPrintedMessage(kafkaMessage.payload, false, kafkaMessage.headers)

        // A parse error is reported together with the pretty-printed example instead of being
        // thrown.
        val parsedValue = try {
            messagePattern.parse(messageData, resolver)
        } catch (e: Throwable) {
            return false to "Error parsing the example message: $prettyExpectedMessage${exceptionCauseMessage(e)}"
        }

        val result = messagePattern.matches(
            parsedValue,
            if (isPartial) resolver.copy(mockMode = true, findKeyErrorCheck = PARTIAL_KEYCHECK) else resolver
        ).breadCrumb(kafkaMessage.payload)
        return if (result is Result.Failure) {
            false to "Invalid example message: $prettyExpectedMessage${result.reportString()}"
        } else {
            true to ""
        }
    }

    /**
     * Callback target for the Kafka subscription: wraps the delivery as a KafkaMessage and records
     * it only if it is valid.
     */
    private fun handleReceivedMessage(topic: String, payload: String, headers: Map<String, String>) {
        val kafkaMessage = KafkaMessage(topic, payload, headers)
        matchReceivedMessage(kafkaMessage)
    }

    /**
     * The RECEIVE schema for the topic is tried first and the SEND schema second, so the same
     * matcher can handle messages consumed from replies and outgoing requests.
     */
    private fun matchReceivedMessage(kafkaMessage: KafkaMessage, canSaveMessage: Boolean = true): Result {

        val (messagePattern, resolver) = asyncFeatures.mapNotNull { feature ->
            feature.findMessagePatternAndResolver(kafkaMessage.topic, OperationType.RECEIVE.toString())
        }.firstOrNull() ?: asyncFeatures.mapNotNull { feature ->
            feature.findMessagePatternAndResolver(kafkaMessage.topic, OperationType.SEND.toString())
        }.firstOrNull() ?: run {
            val errorMessage = "Could not find a message schema for topic ${kafkaMessage.topic}"
            consoleLogWithTestTag(errorMessage)
            return Result.Failure(errorMessage)
        }

        val messageData = MessageData(kafkaMessage.payload, ObjectMapper().writeValueAsString(kafkaMessage.headers))
        // Parse failures are logged and, when saving, recorded as message errors with the cause
        // text; the failure is returned and never rethrown.
        val parsedValue = try {
                messagePattern.parse(messageData, resolver)
            } catch (e: Throwable) {
                consoleLogWithTestTag("Error parsing the message received on topic ${kafkaMessage.topic}: $kafkaMessage")
                consoleLogWithTestTag(exceptionCauseMessage(e))
                if (canSaveMessage) messageErrors.add(KafkaMessageError(kafkaMessage, exceptionCauseMessage(e)))
                return Result.Failure(e.message ?: "")
            }
        // The breadcrumb adds the topic name to any failure report.
        val result = messagePattern.matches(parsedValue, resolver).breadCrumb(kafkaMessage.topic)
        if (result is Result.Failure) {
            consoleLogWithTestTag("Message received on topic ${kafkaMessage.topic} is invalid: $kafkaMessage ${result.reportString()}$newLine")
            if (canSaveMessage) messageErrors.add(KafkaMessageError(kafkaMessage, result.reportString()))
            return result
        }
        // Only valid messages are saved: they go into both lists and the per-topic count, which
        // verifyReceivedMessage and verifyExpectations later read.
        if (canSaveMessage) {
            matchedMessages.add(kafkaMessage)
            consumedMessages.add(kafkaMessage)
            incrementTopicCount(kafkaMessage.topic)
        }
        return result
    }

    @Synchronized
    private fun incrementTopicCount(topic: String) {
        topicMessageCounts[topic] = topicMessageCounts.getOrDefault(topic, 0) + 1
    }

    /**
     * Clears the lists, counts and expectations together under the instance lock, so
     * getTopicMessageCount never sees a half-cleared state.
     */
    @Synchronized
    fun clearState() {
        consumedMessages.clear()
        matchedMessages.clear()
        messageErrors.clear()
        topicMessageCounts.clear()
        expectedCounts.clear()
    }

    /**
     * Waits until the total consumed count on all topics reaches count, checking every 100 ms;
     * reaching the timeout ends the wait without any error.
     */
    fun awaitMessages(count: Int = 1, timeout: Int = 10000) {
        // Wait for a specific number of messages or until a timeout
        var timePassed = 0
        while (consumedMessages.size < count && timePassed < timeout) {
            consoleLogWithTestTag("Awaiting messages...")
            Thread.sleep(100)  // Poll every 100ms
            timePassed += 100
        }
    }

    private fun validateExpectations(expectations: List<Expectation>) {
        // Checks each expectation topic against the spec topics, so a typo fails fast with every
        // unknown topic quoted in the message.
        val missingTopics = expectations.map { it.topic }.filterNot { it in topics }
        if (missingTopics.isNotEmpty()) {
            throw ContractException("The following topics: (${
                missingTopics.joinToString(transform = QuoteString)
            }) were not found in any specification")
        }
    }

    /**
     * Waits for the sum of expected counts, e.g. 2 on one topic and 3 on another means waiting for
     * 5 messages on any topics. The Verifier then compares the per-topic counts under the lock,
     * with invalid messages passed in as well.
     */
    fun verifyExpectations(timeout: Int = 10000): VerificationResult {
        awaitMessages(expectedCounts.values.sum(), timeout)
        return synchronized(this) { Verifier(expectedCounts, topicMessageCounts, invalidMessages).result() }
    }

}
