/*
 * Connects to a Kafka broker at a host and port taken from system properties, subscribes to every
 * topic named in the loaded AsyncAPI specifications, and checks each incoming record against the
 * spec's receive pattern (falling back to send). Valid and invalid records and per-topic counts go
 * into shared lists and maps. The subscriber callback writes to these, and the await and clear
 * methods read and reset them, all under the instance monitor. Contract tests publish through
 * sendMessage, which validates the message, publishes it, and can poll consumer-group offsets and
 * run a shell side-effect check. awaitMessageOnTopic polls the recorded valid messages for one
 * that matches an expected example. finish compares expected counts with received counts, so
 * startConsumers must run first for anything to be recorded.
 */
package io.ralraro.kafka.async.scenarios.quoting

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.AnythingPattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.parsedValue
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.utilities.exitWithMessage
import io.ralraro.core.utilities.readEnvVarOrProperty
import io.ralraro.core.value.BinaryValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.emptyString
import io.ralraro.kafka.async.scenarios.feature.AsyncFeatureV3
import io.ralraro.kafka.engine.core.async.matcher.ValueResultMatcher
import io.ralraro.kafka.async.model.AsyncApiContractBuilder
import io.ralraro.kafka.async.model.RalraroSideEffect
import io.ralraro.async.client.KafkaClient
import io.ralraro.async.models.VerificationResult
import io.ralraro.kafka.example.ExampleData
import io.ralraro.kafka.example.Expectation
import io.ralraro.kafka.example.KafkaMessage
import io.ralraro.kafka.example.KafkaMessageError
import io.ralraro.kafka.example.MessageRef
import io.ralraro.kafka.example.OperationType
import io.ralraro.kafka.example.SendReceiveMessageResult as SendReceiveResult
import io.ralraro.kafka.exchange.AsyncContractTest
import io.ralraro.kafka.messagecount.TopicCountChecker
import io.ralraro.kafka.messagecount.TopicHandler
import io.ralraro.kafka.overlay.lineSeparator
import io.ralraro.kafka.overlay.logTest
import io.ralraro.kafka.overlay.readOverlayText
import io.ralraro.kafka.avro.pattern.AvroPattern
import io.ralraro.kafka.avro.pattern.MessagePattern
import io.ralraro.kafka.outcome.ExampleWriter
import io.ralraro.kafka.runner.context.Workflow
import io.ralraro.test.ExampleProcessor
import java.io.File

/**
 * timeoutMs limits how long awaitMessageOnTopic retries. When examples is non-null, it receives
 * payloads that were seen or matched on a topic.
 */
class KafkaTestClient(
    private val specs: List<AsyncFeatureV3>,
    private val timeoutMs: Int = 5000,
    val examples: ExampleWriter? = null,
) : TopicHandler {
    private val host = System.getProperty("KAFKA_HOST") ?: "localhost"
    /**
     * A non-numeric KAFKA_PORT makes toInt throw while the object is being constructed.
     */
    private val port = (System.getProperty("KAFKA_PORT")?.toInt() ?: 9092)
    private val kafkaClient = KafkaClient(host, port)

    /**
     * Holds every topic from every spec, in spec order. Used for creating, subscribing to,
     * deleting and validating expectation topics.
     */
    private val topics = specs.flatMap { it.scenarioTopics() }
    /**
     * Holds the original valid messages. Its size is the only thing awaitMessages waits on.
     */
    private val receivedMessages = mutableListOf<KafkaMessage>()
    private val invalidMessages = mutableListOf<KafkaMessageError>()
    /**
     * Holds valid messages whose payload is the decoded text for Avro records. awaitMessage
     * searches this list.
     */
    private val validMessages = mutableListOf<KafkaMessage>()

    /**
     * Counts valid captured messages per topic. finish compares these counts with publishCounts.
     */
    private val receiveCounts = mutableMapOf<String, Int>()
    /**
     * Holds the expected message count per topic. It is a var because setPublishCounts replaces
     * the whole map.
     */
    private var publishCounts = mutableMapOf<String, Int>()
    /**
     * These expose the live backing lists, not snapshots, so callers see messages that arrive
     * later.
     */
    val receivedValidMessages: List<KafkaMessage> = validMessages
    val receivedInvalidMessages: List<KafkaMessageError> = invalidMessages

    /**
     * Resubscribes without forcing topic creation. Recorded messages and counts are kept.
     */
    override fun reset() {
        startConsumers(false)
    }

    /**
     * Hands off to exitWithMessage when no broker answers. With createTopics, every spec topic is
     * created up front. Either way, topics missing from the broker are then created, so topics [a,
     * b] against an existing [a] creates only [b].
     */
    fun startConsumers(createTopics: Boolean = false) {
        if (!kafkaClient.isKafkaServerRunning()) {
            exitWithMessage("Could not find any Kafka server running on $host:$port")
        }

        if (createTopics) {
            logTest("Creating topics present in the specification...")
            kafkaClient.createTopics(topics)
        }

        val existingTopics = kafkaClient.listTopics().toSet()
        val topicsToCreate = topics.filter { topic -> topic !in existingTopics }
        if(topicsToCreate.isNotEmpty())
            kafkaClient.createTopics(topicsToCreate)
        // Each record arrives with its raw bytes, so Avro payloads can be decoded from binary
        // instead of the string form.
        kafkaClient.subscribeWithBytes(topics) { message, bytes ->
            handleMessage(message.topic, message.payload, message.headers, bytes)
        }
    }

    override fun stop(flushTopics: Boolean): VerificationResult {
        return shutdown(timeout = 1000, flushTopics = flushTopics)
    }

    /**
     * Clears all recorded messages and expectations before unsubscribing, so verification data is
     * lost afterwards. Always reports success.
     */
    fun shutdown(timeout: Int = 10000, flushTopics: Boolean = false): VerificationResult {
        clearMessagesAndCounts()

        if (flushTopics)
            kafkaClient.deleteTopics(topics)

        kafkaClient.shutdownSubscriber()

        return VerificationResult(true)
    }

    /**
     * Shares the monitor with incrementReceiveCount, so a count is never read mid-update.
     */
    @Synchronized
    override fun getTopicMessageCount(topic: String): Int {
        return receiveCounts[topic] ?: 0
    }

    /**
     * Collects the examples of every spec as contract tests, passing the example writer along. The
     * list is built eagerly, then wrapped.
     */
    override fun generateContractTests(): Sequence<AsyncContractTest> {
        return specs.flatMap {
            it.getExamples(this.examples)
        }.asSequence()
    }

    /**
     * The first spec that has a pattern for the topic and operation wins. A topic no spec knows
     * throws ContractException.
     */
    private fun parseMessage(topic: String, operation: String, payload: String, headers: String = ""): ExampleData {
        val pair = specs.mapNotNull {
            it.findOperationPattern(topic, operation)
        }.firstOrNull() ?: throw ContractException("Could not find topic ${topic}")

        val messagePattern = pair.first
        val resolver = pair.second

        return messagePattern.parseValues(MessageRef(payload, headers), resolver)
    }

    /**
     * Synchronized with handleMessage, so validMessages cannot change while it is scanned. The
     * expected message and the candidate are each parsed into ExampleData. The candidate is always
     * parsed with the receive operation on its own topic.
     */
    @Synchronized
    private fun awaitMessage(
        topic: String,
        operation: String,
        kafkaMessage: KafkaMessage,
        verbose: Boolean = false,
        strictMode: Boolean,
        candidates: KafkaMessage
    ): VerificationResult {
        val pair = specs.mapNotNull {
            it.findOperationPattern(topic, operation)
        }.firstOrNull() ?: throw ContractException("Could not find topic ${topic}")

        val messagePattern = pair.first
        val resolver = pair.second

        // MessageRef takes headers as JSON text, so the header map is serialized first.
        val contextHeaders = ObjectMapper().writeValueAsString(kafkaMessage.headers)
        val example = parseMessage(topic, operation, kafkaMessage.payload, contextHeaders)

        val candidatesHeaders = ObjectMapper().writeValueAsString(candidates.toJsonHeaders())
        val candidatesExample = parseMessage(candidates.topic, "receive", candidates.payload, candidatesHeaders)

        // After the scan this holds the last message examined: the matched one on success, or the
        // oldest on the topic on failure, since the scan runs newest first.
        var actualPayload: String? = null
        var actualHeaders: Map<String, String> = emptyMap()

        // A set, so an identical report from several messages is listed once.
        val errorMessages = mutableSetOf<String>()
        // Checks the most recent valid messages first and stops at the first match
        val result = validMessages.filter { it.topic == topic }.reversed().asSequence().firstNotNullOfOrNull { message ->
            if (verbose) {
                val formattedMessage = kafkaClient.prettyPrintedMessage(message.payload, headers = message.headers)
                logTest("Received a message on topic: $topic: $formattedMessage")
            }

            actualPayload = message.payload
            actualHeaders = message.headers

            // The two branches differ only in the strictMode flag passed to matchMessage.
            if (strictMode) {
                message.takeIf {
                    matchMessage(
                        messagePattern,
                        it.payload,
                        it.headers,
                        resolver,
                        example,
                        true,
                        candidatesExample
                    ).also { result ->
                        errorMessages.add(result.reportString())
                    } is Result.Success
                }
            } else {
                message.takeIf {
                    matchMessage(
                        messagePattern,
                        it.payload,
                        it.headers,
                        resolver,
                        example,
                        false,
                        candidatesExample
                    ).also { result ->
                        errorMessages.add(result.reportString())
                    } is Result.Success
                }
            }
        }

        // "-" stands for the case where no valid message on this topic was examined at all.
        val actualValue = actualPayload?.let { parsedValue(it).toStringLiteral() } ?: "-"
        // The failure lists every match report, then an expected-versus-actual block built from
        // the last examined payload and headers.
        return if (result == null) {
            VerificationResult(
                false,
                errorMessages.toList() + listOf(
                    "Did not receive expected message on topic: $topic.",
                    lineSeparator + "Expected :$lineSeparator Payload: ${parsedValue(kafkaMessage.payload).toStringLiteral()} " +
                            "$lineSeparator Headers: ${kafkaMessage.headers} $lineSeparator" + "But actual was :$lineSeparator Payload: $actualValue " +
                            "$lineSeparator Headers: $actualHeaders" + lineSeparator
                ),
                actualValue
            )
        } else {
            // A failure while storing the matched message is caught and printed, so a confirmed
            // match still returns success.
            actualPayload?.let { receivedPayload ->
                try {
                    val actualParsedValue = parsedValue(receivedPayload)

                    ExampleProcessor.store(actualParsedValue, parsedValue(kafkaMessage.payload))

                    if(actualParsedValue is JSONObjectValue)
                        examples?.saveValues(topic, receivedPayload)
                } catch(e: Throwable) {
                    val message = "Failed while storing received message:\n${receivedPayload}"
                    println(message)
                }
            }
            VerificationResult(true, messagePayload = actualValue)
        }
    }

    /**
     * The outgoing message is first checked with processReceived with capture off. It is validated
     * against the topic's receive (or else send) schema but not recorded.
     */
    override fun sendMessage(topic: String, operation: OperationType, message: KafkaMessage): SendReceiveResult {
        val formattedMessage = kafkaClient.prettyPrintedMessage(message.payload, headers = message.headers)

        val result = processReceived(message, false)
        if(!result.isSuccess()) {
            return SendReceiveResult(false, result.reportString())
        }

        // A blank group id later skips the consumption check entirely.
        val consumerGroupId = readEnvVarOrProperty("CONSUMER_GROUP_ID", "CONSUMER_GROUP_ID") ?: ""

        // Offsets before publishing, to detect consumption afterwards
        val consumerOffsets = kafkaClient.consumerOffsets(consumerGroupId, topic)

        logTest("Publishing message on topic - $topic: $formattedMessage")
        // With an Avro schema attached, the text payload is serialized to binary before
        // publishing.
        if (message.avroSchema != null) {
            kafkaClient.publishBinaryMessage(topic, AvroPattern.serialize(message.payload, message.avroSchema), message.headers)
        } else {
            // A non-null result from publishMessage is treated as a failure, and its message is
            // returned.
            kafkaClient.publishMessage(topic, message.payload, message.headers)?.let { return SendReceiveResult(false, it.message.orEmpty()) }
        }

        if (consumerGroupId.isBlank()) {
            logTest("Skipping the consumer offset check since no CONSUMER_GROUP_ID provided.")
            return SendReceiveResult(true)
        }

        logTest("Checking if the published message is consumed...")

        // The limit is a fixed 10 seconds, independent of timeoutMs. With one-second sleeps that
        // allows about ten offset checks.
        val start = System.currentTimeMillis()
        val timeout = 10 * 1000
        while (System.currentTimeMillis() - start < timeout) {
            val currentOffsets = kafkaClient.consumerOffsets(consumerGroupId, topic)
            // Counts as consumed if any partition's committed offset grew. A partition absent from
            // the earlier snapshot counts if its offset is above zero. For example, before {0:5}
            // and now {0:6, 1:0} is consumed through partition 0.
            val isMessageConsumed = currentOffsets.keys.any { partition ->
                if (consumerOffsets.containsKey(partition)) {
                    (currentOffsets[partition] ?: 0L) > (consumerOffsets[partition] ?: 0L)
                } else {
                    // First message published to the partition
                    currentOffsets.getValue(partition) > 0
                }
            }

            if(isMessageConsumed) {
                logTest("Message consumption confirmed")

                // The side-effect check runs only after consumption is confirmed and only for a
                // non-blank command.
                val sideEffectCheck = message.sideEffectCheck

                if(sideEffectCheck != null && sideEffectCheck.command.isNotBlank()) {
                    return runSideEffectCheck(sideEffectCheck)
                }

                return SendReceiveResult(true, "Message consumption confirmed.")
            }
            Thread.sleep(1000)
        }
        return SendReceiveResult(false, "Timeout reached. Message was not consumed.")
    }

    /**
     * Reruns the command through sh -c until it exits with 0, pausing 500 ms between attempts, for
     * up to 5 seconds. The limit is checked only before each attempt, so a slow command can run
     * past it.
     */
    private fun runSideEffectCheck(sideEffectCheck: RalraroSideEffect): SendReceiveResult {
        logTest("Running the side effect check: ${sideEffectCheck.command}")

        val timeLimit = System.currentTimeMillis() + 5 * 1000

        var result = false
        var attemptCount = 1

        while (System.currentTimeMillis() < timeLimit) {
            val process = ProcessBuilder("sh", "-c", sideEffectCheck.command)
                .redirectErrorStream(true) // Merge stderr into stdout
                .start()

            // The merged output is read fully before waitFor, which drains the pipe so the process
            // cannot stall on a full buffer.
            val output = process.inputStream.bufferedReader().readText()
            val exitCode = process.waitFor()

            logTest("Output from attempt #${attemptCount}: 'exitCode: $exitCode'; $output")

            if (exitCode == 0) {
                result = true
                break
            }
            Thread.sleep(500)
            attemptCount++
        }

        if (!result) {
            logTest("The intended side effect was not met within the given timeout.")
            return SendReceiveResult(false, "The intended side effect was not met within the given timeout.")
        }

        logTest("The intended side effect was met.")
        return SendReceiveResult(true, "The intended side effect was met.")
    }

    /**
     * strictMode is passed as ignoreResult, so the expected example is checked against the SEND
     * schema only in non-strict mode.
     */
    override fun awaitMessageOnTopic(
        topic: String,
        operation: OperationType,
        kafkaMessage: KafkaMessage,
        strictMode: Boolean,
        candidates: KafkaMessage
    ): Pair<KafkaMessage, SendReceiveResult> {
        val (passed, issue) = validateExample(topic, OperationType.SEND, kafkaMessage, strictMode)
        if (!passed) {
            return Pair(kafkaMessage, SendReceiveResult(false, issue))
        }

        val formattedMessage = kafkaClient.prettyPrintedMessage(kafkaMessage.payload, headers = kafkaMessage.headers)
        logTest("Awaiting message on topic: $topic: $formattedMessage")

        // Retries every 100 ms while no match is found. Only sleep time is counted, so timeoutMs
        // of 5000 allows up to 50 retries and the wall time can run longer.
        var timeoutGrowingRetryTime = 0
        while (!awaitMessage(topic, OperationType.SEND.toString(), kafkaMessage, false, strictMode, candidates).success && timeoutGrowingRetryTime < timeoutMs) {
            Thread.sleep(100)
            timeoutGrowingRetryTime += 100
        }

        // A final verbose call logs each examined message and supplies the returned result,
        // whatever the loop saw.
        val verificationResult = awaitMessage(topic, OperationType.SEND.toString(), kafkaMessage, true, strictMode, candidates)
        // The returned message carries the actual payload, or "-" when none was examined.
        val resultMessage = kafkaMessage.copy(payload = verificationResult.messagePayload)

        // Called on both success and failure.
        examples?.saveValues(topic, verificationResult.messagePayload)

        return Pair(resultMessage, SendReceiveResult(verificationResult.success, verificationResult.errors.joinToString(lineSeparator)))
    }

    /**
     * Adds to existing counts, so expectations for "orders" with counts 2 and 3 expect 5.
     * checkTopics throws before any count changes.
     */
    override fun addExpectations(expectations: List<Expectation>) {
        checkTopics(expectations)

        for (expectation in expectations) {
            publishCounts[expectation.topic] = (publishCounts[expectation.topic] ?: 0) + expectation.count
        }
    }

    /**
     * Reports problems as (false, reason) instead of throwing. With ignoreResult true it passes
     * without parsing.
     */
    private fun validateExample(topic: String, operation: OperationType, example: KafkaMessage, ignoreResult: Boolean): Pair<Boolean, String> {
        if (ignoreResult) {
            return Pair(true, "")
        }

        val pair = specs.mapNotNull {
            it.findOperationPattern(topic, operation.toString())
        }.firstOrNull() ?: return Pair(false, "Could not find a $operation message schema for topic $topic")

        val messagePattern = pair.first
        val resolver = pair.second

        val headers = ObjectMapper().writeValueAsString(example.headers)
        val formattedMessage = kafkaClient.prettyPrintedMessage(example.payload, false, example.headers)

        // A payload or header parse error is returned as a reason, with the formatted message and
        // the exception's cause.
        val exampleData = try {
            messagePattern.parseValues(MessageRef(example.payload, headers), resolver)
        } catch (e: Throwable) {
            return Pair(
                false,
                "Error parsing the example message: $formattedMessage${exceptionCauseMessage(e)}"

            )
        }

        val matchResolver = if(ignoreResult) resolver.copy(mockMode = true).partializeKeyCheck() else resolver

        // breadCrumb attaches the example payload to any failure path in the report.
        val result = messagePattern.matchValues(exampleData, matchResolver).breadCrumb(example.payload)

        if (result is Result.Failure) {
            return Pair(false, "Invalid example message: $formattedMessage${result.reportString()}")
        }

        return Pair(true, "")
    }

    /**
     * The expected example becomes a context pattern. An Avro example is decoded from binary (a
     * non-binary Avro value gives ""), and headers come from the example's JSON or "{}". Received
     * headers are matched first and a mismatch returns at once. Non-strict mode matches the
     * received message against the context pattern. Strict mode matches it against the spec
     * pattern, then compares values with the candidate.
     */
    private fun matchMessage(
        messagePattern: MessagePattern,
        receivedPayload: String,
        headers: Map<String, String>,
        resolver: Resolver,
        example: ExampleData,
        strictMode: Boolean,
        candidatesExample: ExampleData,
    ): Result {
        val payloadPattern = messagePattern.payloadPattern

        val payLoadDecoded = when {
            payloadPattern is AvroPattern -> {
                val contextPayload = example.value
                when (contextPayload) {
                    is BinaryValue -> AvroPattern.deserializeBinary(contextPayload.byteArray, payloadPattern.schema)
                    else -> ""
                }
            }
            else -> example.value?.toStringLiteral() ?: ""
        }

        // Without a payload pattern in the spec, AnythingPattern is used for the context payload.
        val contextPayload = payloadPattern?.parseToType(payLoadDecoded, resolver) ?: AnythingPattern
        val contextHeaders = messagePattern.headersPattern?.parseToType(
            example.jsonValue?.toStringLiteral() ?: "{}", resolver
        ) ?: JSONObjectPattern(emptyMap())

        when (val headerResult = contextHeaders.matches(toJsonValue(headers, messagePattern, resolver), resolver)) {
            is Result.Failure -> return headerResult
            else -> {}
        }

        val contextPattern = MessagePattern(contextPayload, contextHeaders)

        // The received text is parsed with the spec's payload type, then generate yields the value
        // that is matched. It is null when the spec has no payload pattern.
        val payload =
            payloadPattern?.parseToType(receivedPayload, resolver)?.generate(resolver)

        val candidateApplicationMessage = ExampleData(
            payload, toJsonValue(headers, messagePattern, resolver)
        )

        // Strict mode returns early on a spec mismatch, a null payload or a null example value.
        // Only then does ValueResultMatcher compare the candidate, the received payload and the
        // expected value, using the candidate headers or an empty object.
        if (strictMode) {
            val result = messagePattern.matchValues(candidateApplicationMessage, resolver)

            if (result !is Result.Success)
                return result

            if(payload == null)
                return result

            val actualExampleValue = example.value ?: return result
            return ValueResultMatcher.match(candidatesExample.value ?: emptyString, payload, actualExampleValue, candidatesExample.jsonValue ?: JSONObjectValue())
        }

        return contextPattern.matchValues(candidateApplicationMessage, resolver)
    }

    /**
     * Empty headers give an empty object. Non-empty headers give null unless the spec's header
     * pattern is a JSON object pattern. Each header is parsed with the schema under its key, or
     * under the optional form "key?", and otherwise stays a plain string.
     */
    private fun toJsonValue(headers: Map<String, String>, messagePattern: MessagePattern, resolver: Resolver): JSONObjectValue? {
        if(headers.isEmpty())
            return JSONObjectValue()

        val headersPattern = messagePattern.headersPattern ?: return null

        if(headersPattern !is JSONObjectPattern)
            return null

        return JSONObjectValue(
            headers.entries.associate { (key, value) ->
                val parsedHeaderSchema = headersPattern.pattern[key] ?: headersPattern.pattern["${key}?"]
                key to if(parsedHeaderSchema == null) StringValue(value) else parsedHeaderSchema.parse(value, resolver)
            }
        )
    }

    /**
     * Prefers the receive pattern and falls back to send. With capture false it only validates and
     * records nothing. With capture on, parse errors and mismatches go to invalidMessages, and
     * matches go to the valid lists and counts.
     */
    private fun processReceived(kafkaMessage: KafkaMessage, capture: Boolean = true, bytes: ByteArray? = null): Result {
        val pair = specs.mapNotNull {
            it.findOperationPattern(kafkaMessage.topic, OperationType.RECEIVE.toString())
        }.firstOrNull() ?: specs.mapNotNull {
            it.findOperationPattern(kafkaMessage.topic, OperationType.SEND.toString())
        }.firstOrNull()

        if(pair == null) {
            val message = "Could not find a message schema for topic ${kafkaMessage.topic}"
            logTest(message)
            return Result.Failure(message)
        }

        val messagePattern = pair.first
        val resolver = pair.second
        // Raw bytes are decoded only when the payload pattern is Avro. Otherwise the string
        // payload is used.
        val messageToBeParsed = if (bytes == null) {
            kafkaMessage.payload
        } else {
            val payloadPattern = messagePattern.payloadPattern

            if (payloadPattern is AvroPattern) {
                AvroPattern.deserialize(bytes, payloadPattern.schema)
            } else {
                kafkaMessage.payload
            }
        }

        val headers = ObjectMapper().writeValueAsString(kafkaMessage.headers)

        val exampleData = try {
            messagePattern.parseValues(MessageRef(messageToBeParsed, headers), resolver)
        } catch (e: Throwable) {
            logTest("Error parsing the message received on topic ${kafkaMessage.topic}: ${kafkaMessage}")
            logTest(exceptionCauseMessage(e))
            if(capture)
                invalidMessages.add(
                    KafkaMessageError(
                        kafkaMessage, exceptionCauseMessage(e)
                    )
                )
            // Reports the exception message, or an empty string when there is none.
            return Result.Failure(e.message ?: "")
        }

        val result = messagePattern.matchValues(exampleData, resolver).breadCrumb(kafkaMessage.topic)

        if (result is Result.Failure) {
            logTest("Message received on topic ${kafkaMessage.topic} is invalid: $kafkaMessage ${result.reportString()}$lineSeparator")
            if(capture)
                invalidMessages.add(
                    KafkaMessageError(
                        kafkaMessage, result.reportString()
                    )
                )
            return result
        }

        if(capture) {
            // The valid copy keeps the decoded payload for later text matching, while
            // receivedMessages keeps the record as delivered.
            validMessages.add(kafkaMessage.copy(payload = messageToBeParsed))
            receivedMessages.add(kafkaMessage)
            incrementReceiveCount(kafkaMessage.topic)
        }

        return result
    }

    /**
     * Runs on the subscriber callback. Synchronization serializes it with awaitMessage and
     * clearMessagesAndCounts, and the nested synchronized count update re-enters the same monitor.
     */
    @Synchronized
    private fun handleMessage(
        topic: String,
        payload: String,
        headers: Map<String, String>,
        bytes: ByteArray?
    ) {
        processReceived(KafkaMessage(topic, payload, headers), bytes = bytes)
    }

    @Synchronized
    private fun incrementReceiveCount(topic: String) {
        receiveCounts[topic] = (receiveCounts[topic] ?: 0) + 1
    }

    @Synchronized
    fun clearMessagesAndCounts() {
        receivedMessages.clear()
        validMessages.clear()
        invalidMessages.clear()
        receiveCounts.clear()

        publishCounts.clear()
    }

    /**
     * Waits on the total of valid messages across all topics, not per topic, and returns silently
     * on timeout.
     */
    fun awaitMessages(count: Int = 1, timeout: Int = 10000) {
        var timeoutGrowingRetryTime = 0

        while (receivedMessages.size < count && timeoutGrowingRetryTime < timeout) {
            logTest("Awaiting messages...")
            Thread.sleep(100)
            timeoutGrowingRetryTime += 100
        }
    }

    /**
     * Builds a client from spec file paths and system properties. Specs failing with
     * ContractException are logged and skipped, while other exceptions propagate. A non-blank
     * WORKFLOW_FILEPATH enables the example writer.
     */
    companion object {
        @JvmStatic
        fun create(
            specPaths: List<String>,
            timeoutMs: Int = 10000,
        ): KafkaTestClient {
            // A missing or malformed PREFIX_PARAMETERS ends in the catch and gives an empty list.
            val prefixParameters = try {
                ObjectMapper().readValue(System.getProperty("PREFIX_PARAMETERS"), List::class.java)!! as List<Map<String, String>>
            } catch (e: Exception) {
                emptyList<Map<String, String>>()
            }

            val specs = specPaths.mapNotNull { specPath ->
                try {
                    val specText = readOverlayText(File(specPath))

                    AsyncApiContractBuilder.fromFile(specPath, specText, prefixParameters)
                } catch (e: ContractException) {
                    logTest(e.errorMessage)
                    null
                }
            }.map {
                it.build()
            }

            val writer = System.getProperty("WORKFLOW_FILEPATH").orEmpty().let { workflowFilePath ->
                if(workflowFilePath.isNotBlank())
                    ExampleWriter(Workflow.load(workflowFilePath, prefixParameters))
                else
                    null
            }

            return KafkaTestClient(specs, timeoutMs, writer)
        }
    }

    /**
     * Replaces the expectations instead of adding to them. With duplicate topics, associate keeps
     * the last count.
     */
    private fun setPublishCounts(expectations: List<Expectation>) {
        checkTopics(expectations)

        publishCounts = expectations.associate {
            it.topic to it.count
        }.toMutableMap()
    }

    /**
     * Throws if any expectation names a topic absent from every spec. Missing topics x and y are
     * reported as ('x', 'y').
     */
    private fun checkTopics(expectations: List<Expectation>) {
        val allTopics = expectations.map {
            it.topic
        }

        val topicsNotFound = allTopics.filterNot {
            it in topics
        }

        if (topicsNotFound.isNotEmpty()) {
            throw ContractException(
                "The following topics: (${topicsNotFound.joinToString(transform = { "'$it'" })}) were not found in any specification"
            )
        }
    }

    /**
     * Waits for the summed expected count, then TopicCountChecker compares expected with received
     * counts, including the invalid messages. With no expectations the sum is 0 and there is no
     * wait.
     */
    fun finish(timeout: Int = 10000): VerificationResult {
        awaitMessages(publishCounts.values.sum(), timeout)
        return TopicCountChecker(publishCounts, receiveCounts, receivedInvalidMessages).result()
    }
}
