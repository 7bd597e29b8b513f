/*
 * Loads AsyncAPI specs into features, connects to a Kafka broker, subscribes to every channel they
 * declare and checks each consumed message against its channel schema. Valid messages go to
 * history and per-topic counts, and invalid ones are kept with their reasons. Tests publish with
 * sendMessage and wait with awaitMessageOnTopic, which polls the valid messages until one matches
 * or time runs out. Expected counts from addExpectations are checked by verifyCounts against the
 * recorded counts. start must run before anything is recorded, and the lists and maps shared with
 * the subscription callback are read and written under @Synchronized.
 */
package io.ralraro.kafka.messagecount

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.parsedJSON
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.utilities.exitWithMessage
import io.ralraro.async.client.KafkaClient
import io.ralraro.async.models.VerificationResult
import io.ralraro.kafka.KAFKA_HOST
import io.ralraro.kafka.KAFKA_PORT
import io.ralraro.kafka.asyncapi.conversion.AsyncApiSpec
import io.ralraro.kafka.async.AsyncFeature
import io.ralraro.kafka.avro.pattern.MessagePattern
import io.ralraro.kafka.example.Expectation
import io.ralraro.kafka.example.KafkaMessage
import io.ralraro.kafka.example.KafkaMessageError
import io.ralraro.kafka.example.MessageRef
import io.ralraro.kafka.example.OperationType
import io.ralraro.kafka.example.SendReceiveMessageResult as SendReceiveResult
import io.ralraro.kafka.exchange.AsyncContractTest
import io.ralraro.kafka.overlay.logTest
import io.ralraro.kafka.overlay.readOverlayText
import java.io.File

/**
 * timeoutMs bounds the polling loop in awaitMessageOnTopic. It defaults to 5000 here, but create
 * passes 10000 unless told otherwise.
 */
class KafkaSession(private val specs: List<AsyncFeature>, private val timeoutMs: Int = 5000) : TopicHandler {
    companion object {
        @JvmStatic
        fun create(specs: List<String>, timeoutInMilliseconds: Int = 10000): KafkaSession {
            // A spec that throws ContractException while loading is logged and skipped, so one bad
            // file drops only itself; any other exception propagates. The overlay text is read
            // from the same path as the spec.
            val asyncAPIs = specs.mapNotNull {
                try {
                    AsyncApiSpec.loadFile(it, readOverlayText(File(it)))
                } catch (e: ContractException) {
                    logTest(e.errorMessage)
                    null
                }
            }.map {
                it.buildContract()
            }

            return KafkaSession(asyncAPIs, timeoutInMilliseconds)
        }
    }

    private val host: String = System.getProperty(KAFKA_HOST) ?: "localhost"
    /**
     * System properties override the defaults; a non-numeric port property throws
     * NumberFormatException when the session is constructed.
     */
    private val port: Int = System.getProperty(KAFKA_PORT)?.toInt() ?: 9092
    private val client = KafkaClient(host, port)

    private val schemaMaps = specs.map { it.channelPatterns }
    /**
     * Topics come from the channel keys of every spec; a topic declared in two specs appears
     * twice.
     */
    private val topics = schemaMaps.flatMap { it.keys }

    /**
     * Subscribes again without creating topics; recorded state is not cleared here.
     */
    override fun reset() {
        start(createTopics = false)
    }

    fun start(createTopics: Boolean = false) {
        // Checks that the broker is reachable before any topic creation or subscription.
        if (!client.isKafkaServerRunning())
            exitWithMessage("Could not find any Kafka server running on $host:$port")

        if (createTopics) {
            logTest("Creating topics present in the specification...")
            client.createTopics(topics)
        }

        // Every message consumed on these topics goes through recordMessage, so counts and history
        // only grow after start.
        client.subscribe(topics) { message ->
            recordMessage(message.topic, message.payload, message.headers)
        }
    }

    override fun stop(deleteTopics: Boolean): VerificationResult {
        return shutdown(1000, deleteTopics)
    }

    /**
     * Clears all recorded state, including expectations, before deleting topics and stopping the
     * subscriber; the result is always a success.
     */
    fun shutdown(timeoutInMs: Int = 10000, deleteTopics: Boolean = false): VerificationResult {
        clearState()
        if (deleteTopics) client.deleteTopics(topics)
        client.shutdownSubscriber()
        return VerificationResult(true)
    }

    @Synchronized
    override fun getTopicMessageCount(topic: String): Int {
        // Only valid messages are counted, and a topic with none yet reports 0.
        return topicCounts[topic] ?: 0
    }

    private fun recordMessage(topic: String, message: String, headers: Map<String, String>) {
        val kafkaMessage = KafkaMessage(topic, message, headers)
        validateAndRecord(kafkaMessage)
    }

    override fun sendMessage(topic: String, operation: OperationType, kafkaMessage: KafkaMessage): SendReceiveResult {
        logTest("Publishing message on topic - $topic: " + client.prettyPrintedMessage(kafkaMessage.payload, headers = kafkaMessage.headers))

        val error = client.publishMessage(topic, kafkaMessage.payload, kafkaMessage.headers)
        // Success means publishMessage returned no error; otherwise the error's message is
        // carried, or an empty string if it has none.
        return SendReceiveResult(error == null, error?.message.orEmpty())
    }

    /**
     * An invalid example fails at once without waiting. Otherwise it polls every 100 ms: with
     * timeoutMs 5000 there are at most 50 sleeps. A final printing check decides the result, and
     * the returned payload is that check's rendered payload, or "-".
     */
    override fun awaitMessageOnTopic(topic: String, operation: OperationType, kafkaMessage: KafkaMessage, isPartial: Boolean, requestMessage: KafkaMessage): Pair<KafkaMessage, SendReceiveResult> {
        val (messageWasValid, message) = validateExample(topic, operation, kafkaMessage)

        if (!messageWasValid)
            return Pair(kafkaMessage, SendReceiveResult(false, message))

        logTest("Awaiting message on topic: $topic: " + client.prettyPrintedMessage(kafkaMessage.payload, headers = kafkaMessage.headers))

        // Wait for the expected messages to be received
        var elapsedTime = 0
        while(!awaitExpectedMessage(topic, operation.toString(), kafkaMessage).success && elapsedTime < timeoutMs) {
            Thread.sleep(100)
            elapsedTime += 100
        }

        // With printMessage set, received messages on the topic are logged from newest backwards
        // until the first match.
        val receivedMessageWasExpected = awaitExpectedMessage(topic, operation.toString(), kafkaMessage, true)
        return Pair(kafkaMessage.copy(payload = receivedMessageWasExpected.messagePayload), SendReceiveResult(receivedMessageWasExpected.success, receivedMessageWasExpected.errors.joinToString(System.lineSeparator())))
    }

    private fun validateExample(topic: String, operation: OperationType, kafkaMessage: KafkaMessage): Pair<Boolean, String> {
        // The first spec that has a schema for this topic and operation wins.
        val specMessage: Pair<MessagePattern, Resolver> = specs.mapNotNull { it.findChannelMessage(topic, operation.toString()) }
            .firstOrNull() ?: return Pair(
            false,
            "Could not find a $operation message schema for topic $topic"
        )

        val messagePattern = specMessage.first
        val resolver = specMessage.second

        // Headers are serialised to a JSON string because MessageRef takes them in that form.
        val exampleMessage = MessageRef(kafkaMessage.payload, ObjectMapper().writeValueAsString(kafkaMessage.headers))
        val formattedMessage = client.prettyPrintedMessage(kafkaMessage.payload, false, kafkaMessage.headers)
        // Any Throwable from parsing becomes a failure message instead of propagating.
        val exampleValues = try {
            messagePattern.parseValues(exampleMessage, resolver)
        } catch(t: Throwable) {
            return Pair(false, "Error parsing the example message: ${formattedMessage}${exceptionCauseMessage(t)}")
        }

        val matchResult = messagePattern.matchValues(exampleValues, resolver).breadCrumb(kafkaMessage.payload)

        if(matchResult is Result.Failure)
            return Pair(false, "Invalid example message: ${formattedMessage}${matchResult.reportString()}")

        return Pair(true, "")
    }

    /**
     * Unlike validateExample, a missing schema throws ContractException and parse errors propagate
     * to the caller. Each received message is parsed to types and matched against the example's
     * values.
     */
    private fun awaitExpectedMessage(topic: String, operation: String, kafkaMessage: KafkaMessage, printMessage: Boolean = false): VerificationResult {
        val specMessage: Pair<MessagePattern, Resolver> = specs.mapNotNull { it.findChannelMessage(topic, operation) }
            .firstOrNull() ?: throw ContractException("Could not find topic $topic")

        val messagePattern = specMessage.first
        val resolver = specMessage.second
        val messageHeaders = ObjectMapper().writeValueAsString(kafkaMessage.headers)
        val exampleValues = messagePattern.parseValues(MessageRef(kafkaMessage.payload, messageHeaders), resolver)
        var lastReceivedMessage: String? = null

        // Works on a copy of the valid messages and searches from the newest. lastReceivedMessage
        // ends as the last payload inspected: the match if one is found, otherwise the oldest
        // message on the topic. For example, with A, B and C received and none matching, A is
        // reported as the actual value.
        val matchedReceivedMessage = validMessagesView.filter { it.topic == topic }.findLast { message ->
            if (printMessage) {
                logTest("Received a message on topic: $topic: " + client.prettyPrintedMessage(message.payload,
                    headers = message.headers))
            }

            lastReceivedMessage = message.payload

            val receivedValues = messagePattern.parseToTypes(MessageRef(message.payload, ObjectMapper().writeValueAsString(message.headers)), resolver)
            val matchResult = receivedValues.matchValues(exampleValues, resolver)
            matchResult is Result.Success
        }

        // The payload is parsed and re-rendered as a string literal, and "-" is used when nothing
        // was received on the topic.
        val formattedError = lastReceivedMessage?.let { parsedJSON(it).toStringLiteral() } ?: "-"

        if(matchedReceivedMessage == null) {
            return VerificationResult(
                false,
                listOf(
                    "Did not receive expected message on topic: $topic.",
                    "Expected : ${parsedJSON(kafkaMessage.payload).toStringLiteral()}${System.lineSeparator()}But actual was : $formattedError"
                ),
                formattedError
            )
        }

        return VerificationResult(true, messagePayload = formattedError)
    }

    @Synchronized
    private fun validateAndRecord(kafkaMessage: KafkaMessage) {
        // A PUBLISH schema is preferred and a SUBSCRIBE schema is used only if no spec has one for
        // this topic.
        val specMessage: Pair<MessagePattern, Resolver>? = specs.mapNotNull { it.findChannelMessage(kafkaMessage.topic, OperationType.PUBLISH.toString()) }
            .firstOrNull()
            ?: specs.mapNotNull { it.findChannelMessage(kafkaMessage.topic, OperationType.SUBSCRIBE.toString()) }
            .firstOrNull()

        // Messages without a schema are only logged and are neither valid nor invalid, so they
        // never count.
        if(specMessage == null) {
            logTest("Could not find a message schema for topic ${kafkaMessage.topic}")
            return
        }

        val messagePattern = specMessage.first
        val resolver = specMessage.second

        val messageRef = MessageRef(kafkaMessage.payload, ObjectMapper().writeValueAsString(kafkaMessage.headers))

        // A parse failure is stored with its cause in invalidMessages, and processing stops there.
        val message = try {
            messagePattern.parseValues(messageRef, resolver)
        } catch (t: Throwable) {
            logTest("Error parsing the message received on topic ${kafkaMessage.topic}: $kafkaMessage")
            logTest(exceptionCauseMessage(t))
            invalidMessages.add(KafkaMessageError(kafkaMessage, exceptionCauseMessage(t)))
            return
        }

        val matchIfMessageValues = messagePattern.matchValues(message, resolver).breadCrumb(kafkaMessage.topic)

        if (matchIfMessageValues is Result.Failure) {
            logTest("Message received on topic ${kafkaMessage.topic} is invalid: $kafkaMessage ${matchIfMessageValues.reportString()}${System.lineSeparator()}")
            invalidMessages.add(KafkaMessageError(kafkaMessage, matchIfMessageValues.reportString()))
            return
        }

        // Only valid messages reach these three, so history and validMessages hold the same
        // entries until clearState.
        validMessages.add(kafkaMessage)
        history.add(kafkaMessage)
        incrementTopicCount(kafkaMessage.topic)
    }

    /**
     * history is what awaitMessageCount measures, while topicCounts holds actual valid counts and
     * messageCounts the expected ones.
     */
    private val history = mutableListOf<KafkaMessage>()
    private val invalidMessages = mutableListOf<KafkaMessageError>()
    private val validMessages = mutableListOf<KafkaMessage>()
    private val topicCounts = mutableMapOf<String, Int>()

    /**
     * var because replaceMessageCounts swaps in a new map.
     */
    private var messageCounts = mutableMapOf<String, Int>()
    val validMessagesView: List<KafkaMessage>
        /**
         * Returns a copy taken under the lock, so callers can iterate while messages keep
         * arriving.
         */
        @Synchronized get() = validMessages.toList()

    val invalidMessagesView: List<KafkaMessageError>
        @Synchronized get() = invalidMessages.toList()

    @Synchronized
    private fun incrementTopicCount(topic: String) {
        // Absent topics start at 0, so the first valid message on "t" sets it to 1.
        topicCounts.compute(topic, { _, value -> (value ?: 0) + 1 })
    }

    /**
     * Throws before adding anything if any topic is unknown. Repeated topics add up: expectations
     * of 2 and 3 for "t" give 5.
     */
    override fun addExpectations(expectations: List<Expectation>) {
        checkTopicsExist(expectations)
        expectations.forEach {
            messageCounts.compute(it.topic) { _, value -> (value ?: 0) + it.count }
        }
    }

    /**
     * Replaces all expected counts instead of adding to them.
     */
    private fun replaceMessageCounts(data: List<Expectation>) {
        checkTopicsExist(data)
        messageCounts = data.associate { it.topic to it.count }.toMutableMap()
    }

    private fun checkTopicsExist(data: List<Expectation>) {
        val allTopics = schemaMaps.flatMap { it.keys }
        val notFoundTopics = data.map { it.topic }.filter { it !in allTopics }
        if(notFoundTopics.any()) {
            throw ContractException("The following topics: (${notFoundTopics.joinToString { "\"$it\"" }}) were not found in any specification")
        }
    }

    /**
     * Waits until history holds the sum of all expected counts, on any topics, or the timeout
     * passes. For example, a:2 and b:1 wait for 3 valid messages. Then it compares expected
     * against recorded counts, including invalid messages.
     */
    fun verifyCounts(timeoutInMs: Int = 10000): VerificationResult {
        val totalMessageCount = messageCounts.values.sum()
        awaitMessageCount(totalMessageCount, timeoutInMs)
        return TopicCountChecker(messageCounts, topicCounts, invalidMessagesView).result()
    }

    @Synchronized
    fun printHistory() {
        logTest("Message History")
        history.forEach {
            logTest(it)
        }
        logTest()
        logTest("Valid Messages")
        validMessagesView.forEach {
            logTest(it)
        }
        logTest()
        logTest("Invalid Messages")
        invalidMessagesView.forEach {
            logTest(it)
        }
    }

    @Synchronized
    fun clearState() {
        history.clear()
        validMessages.clear()
        invalidMessages.clear()
        topicCounts.clear()
        // Expectations are cleared too, so they must be added again after shutdown or clearState.
        messageCounts.clear()
    }

    /**
     * Polls every 100 ms and logs each round; on timeout it returns without any error.
     */
    fun awaitMessageCount(count: Int = 1, timeoutInMs: Int = 10000) {
        var duration = 0
        while (history.size < count && duration < timeoutInMs) {
            logTest("Awaiting messages...")
            Thread.sleep(100)
            duration += 100
        }
    }

    /**
     * Scenarios of every feature are collected eagerly, then wrapped as a sequence.
     */
    override fun generateContractTests(): Sequence<AsyncContractTest> {
        return specs.flatMap { asyncFeature ->
            asyncFeature.flattenScenarios()
        }.asSequence()
    }

}
