/*
 * Runs a Kafka mock that either boots an in-process ZooKeeper and Kafka broker or uses an external
 * broker, creates the topics declared in the AsyncAPI specs, and consumes them on a background
 * thread. Each record goes from onRecord to handleRecord and then to deserializeMessage, which
 * finds the topic's operation pattern, decodes Avro payloads, validates the message and files it
 * under valid or invalid messages while counting per topic; replyIfNeeded then publishes any reply
 * a spec declares. The subscriber thread and callers share these collections through @Synchronized
 * methods. stop waits for the expected message total, verifies expectations and then shuts down
 * the consumer, API server, broker and ZooKeeper in that order.
 */
package io.ralraro.kafka.async.scenarios.contracts

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.getConfigFileName
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.utilities.ContractSource
import io.ralraro.core.utilities.ContractSourceEntry
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.utilities.exitWithMessage
import io.ralraro.core.utilities.readEnvVarOrProperty
import io.ralraro.kafka.ApiServerV3
import io.ralraro.kafka.ErrorMismatchHandler
import io.ralraro.kafka.Expectation
import io.ralraro.kafka.KafkaMock
import io.ralraro.kafka.VerificationResult
import io.ralraro.kafka.overlay.EnvironmentConfig
import io.ralraro.kafka.avro.pattern.AvroPattern
import io.ralraro.kafka.avro.pattern.MessagePattern
import io.ralraro.kafka.example.KafkaMessage as ExampleKafkaMessage
import io.ralraro.kafka.example.MessageRef
import io.ralraro.kafka.overlay.lineSeparator
import io.ralraro.kafka.overlay.logMock
import io.ralraro.kafka.overlay.readOverlayText
import io.ralraro.kafka.async.scenarios.feature.AsyncFeatureV3
import io.ralraro.kafka.async.model.AsyncApiContractBuilder
import io.ralraro.kafka.async.model.ChannelAction
import io.ralraro.kafka.message.ExpectationVerifier
import io.ralraro.async.client.KafkaClient as KafkaAdmin
import io.ralraro.kafka.message.KafkaMessage
import io.ralraro.kafka.message.KafkaMessageError
import io.ralraro.kafka.message.findFreePort
import io.ralraro.kafka.message.ThreadCloser
import io.ralraro.kafka.message.TriggerResult
import io.ralraro.kafka.channel.MessagePatterns
import io.ralraro.kafka.message2.KafkaMessage as ParsedMessage
import io.ralraro.license.core.LicenseData
import io.ralraro.license.core.LicensedProduct
import kafka.server.KafkaConfig
import kafka.server.KafkaServer
import org.apache.curator.test.TestingServer
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.errors.InterruptException
import org.apache.kafka.common.serialization.ByteArrayDeserializer
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.kafka.common.utils.Time
import scala.Option
import java.io.File
import java.time.Duration
import java.util.Collections
import java.util.Properties

/**
 * Mock broker built from parsed specs. bootstrapHost and bootstrapPort address the INTERNAL
 * listener and every admin client and consumer created here. A non-null externalBroker skips the
 * log-dir wipe and the ZooKeeper and broker startup in start.
 */
class EmbeddedKafka(
    private val specs: List<AsyncFeatureV3>,
    private val bootstrapHost: String = "localhost",
    private val bootstrapPort: Int = 9092,
    private val logDir: String = "./kafka-logs",
    private val groupId: String = "",
    private val externalBroker: String? = null,
) : KafkaMock {

    private var zooKeeperServer: TestingServer? = null
    private var kafkaServer: KafkaServer? = null
    private var apiServer: ApiServerV3? = null
    /**
     * Chosen once at construction, so a port is reserved even when an external broker is used and
     * ZooKeeper never starts.
     */
    private val zooKeeperPort = findFreePort("ZooKeeper")
    /**
     * Set to true by the subscriber thread only after partitions are assigned and any seek is
     * done; awaitReady polls it.
     */
    private var ready: Boolean = false

    /**
     * Topics from all specs in spec order; duplicates across specs are not removed, so createTopic
     * runs once per occurrence.
     */
    private val topics = specs.flatMap { it.topics }

    private val zooKeeperConnect: String = "127.0.0.1:$zooKeeperPort"

    private var subscriberThread: Thread? = null
    /**
     * Stays null until subscribe runs, so getReceivedMessages returns an empty list and
     * handleRecord stores nothing before then.
     */
    private var receivedMessages: MutableList<KafkaMessage>? = null
    private var validMessages: MutableList<KafkaMessage> = mutableListOf()
    private var invalidMessages: MutableList<KafkaMessageError> = mutableListOf()
    private var expectations: MutableList<Expectation> = mutableListOf()
    /**
     * Passed to ExpectationVerifier; reset leaves it unchanged.
     */
    private var excludedTopics: MutableList<String> = mutableListOf()
    /**
     * Counts each validated message and each message on an unknown topic; LinkedHashMap keeps
     * topics in first-seen order.
     */
    private var topicCounts: MutableMap<String, Int> = LinkedHashMap()
    /**
     * Broker topics that no spec declares, found only when subscribing to all topics; their
     * messages are counted and logged but never validated or answered.
     */
    private var unknownTopics: MutableList<String> = mutableListOf()

    override fun start(port: Int) {
        // This overload always subscribes after startup.
        start(true, port)
    }

    /**
     * ZooKeeper must be up before the broker, because the broker connects to zooKeeperConnect.
     * Topics are created only once a broker is reachable, and the subscriber starts last so it can
     * assign partitions of existing topics.
     */
    override fun start(subscribe: Boolean, port: Int) {
        startApiServer(port)
        if (externalBroker == null) {
            deleteLogDir()
            startZooKeeper()
            startKafkaBroker()
        }
        createTopics()
        if (subscribe) {
            subscribe()
        }
    }

    override fun trigger(
        topic: String,
        messages: List<String>
    ): TriggerResult {
        throw NotImplementedError("trigger(topic, messages) is not implemented")
    }

    override fun trigger(
        topic: String,
        messages: List<String>,
        errorMismatchHandler: ErrorMismatchHandler
    ): TriggerResult {
        throw NotImplementedError("trigger(topic, messages, errorMismatchHandler) is not implemented")
    }

    /**
     * Publishes only the messages whose result succeeded. setupLicense runs before each publish,
     * so an exception from it stops the loop before that message is sent.
     */
    private fun publishValidMessages(
        validationResults: List<Pair<Result, ParsedMessage>>,
        admin: KafkaAdmin,
        topic: String
    ) {
        val validMessages = validationResults.filter { it.first.isSuccess() }.map { it.second }

        validMessages.forEach { message ->
            val value = message.headers.ifEmpty { "{}" }
            val headers =
                parsedJSONObject(value).jsonObject.entries.associate { (key, value) -> key to value.toStringLiteral() }

            setupLicense()
            admin.publishMessage(
                topic,
                message.payload,
                headers
            )
        }
    }

    /**
     * Writes two report lines per failed message: the explanation, then the raw text, or an empty
     * string when raw is null.
     */
    private fun reportInvalidMessages(
        validationResults: List<Pair<Result, ParsedMessage>>,
        errorHandler: ErrorMismatchHandler,
        topic: String
    ) {
        validationResults.filter { !it.first.isSuccess() }.forEach { (_, message) ->
            errorHandler.reportError(
                "The following message was not published as it does not match the publish message schema for $topic:"
            )
            errorHandler.reportError(message.raw ?: "")
        }
    }

    private fun parseTopicMessages(topicMessages: List<String>) =
        topicMessages.map { parseMessage(it) }

    /**
     * Keeps input order and pairs each result with its message, the shape publishValidMessages and
     * reportInvalidMessages filter on.
     */
    private fun validateAll(
        messages: List<ParsedMessage>,
        patterns: MessagePatterns,
        resolver: Resolver
    ) = messages.map { validateMessage(it, patterns, resolver) to it }

    /**
     * Expects a JSON object with "payload" and optional "headers" keys; missing headers become an
     * empty string, and the original text is kept as raw for error reports.
     */
    private fun parseMessage(messageString: String): ParsedMessage {
        return with(parsedJSONObject(messageString)) {
            ParsedMessage(
                jsonObject["payload"].toString(),
                jsonObject["headers"]?.toString() ?: "",
                messageString
            )
        }
    }

    /**
     * Groups topics by the text before their last dot and pairs the first topic ending in
     * commandRequest with the first ending in commandReply. For example, "orders.commandRequest"
     * and "orders.commandReply" share the prefix "orders" and yield that pair. A topic without a
     * dot forms its own group, and groups missing either side are dropped.
     */
    fun commandReplyTopics(): Map<String, String> {
        val topicsGroupedByPrefix = topics.groupBy { it.substringBeforeLast(".") }

        return topicsGroupedByPrefix.mapNotNull { (_, topics) ->
            val request = topics.find { it.endsWith("commandRequest") }
            val reply = topics.find { it.endsWith("commandReply") }
            if (request != null && reply != null) {
                request to reply
            } else {
                null
            }
        }.toMap()
    }

    private fun isValidMessage(message: ParsedMessage, patterns: MessagePatterns, resolver: Resolver): Boolean {
        return validateMessage(message, patterns, resolver).isSuccess()
    }

    /**
     * Parses the message against the patterns and then matches it. Failures are logged, and any
     * Throwable from parsing or matching becomes a Failure carrying the cause message, so callers
     * receive a result instead of an exception.
     */
    private fun validateMessage(
        message: ParsedMessage,
        patterns: MessagePatterns,
        resolver: Resolver
    ): Result {
        return try {
            patterns.matchMessage(
                patterns.parseMessage(message, resolver),
                resolver
            ).also { result ->
                if (result is Result.Failure) {
                    logMock("Error validating message: $message")
                    logMock(result.reportString())
                }
            }
        } catch (e: Throwable) {
            logMock("Error parsing message: $message")
            logMock(exceptionCauseMessage(e))
            Result.Failure(exceptionCauseMessage(e))
        }
    }

    /**
     * Uses one admin client and sends one delete request per spec topic, each with the same
     * timeout.
     */
    override fun deleteAllTopicsInSpec(timeoutMs: Long) {
        val admin = KafkaAdmin(bootstrapHost, bootstrapPort)
        topics.forEach { topic ->
            admin.deleteTopics(listOf(topic), timeoutMs)
        }
    }

    /**
     * Opens a new admin client for each call; the default timeout is 10 ms.
     */
    fun deleteTopic(topic: String, timeoutMs: Long = 10L) {
        KafkaAdmin(bootstrapHost, bootstrapPort).deleteTopics(listOf(topic), timeoutMs)
    }

    /**
     * Called by start and, when no local broker exists, again by runSubscriber.
     */
    fun createTopics() {
        val admin = KafkaAdmin(bootstrapHost, bootstrapPort)
        topics.forEach { topic ->
            logMock("Creating topic $topic")
            admin.createTopic(topic)
        }
    }

    fun getZooKeeperAddress(): String {
        return zooKeeperConnect
    }

    // ---- HTTP API methods ----

    fun startApiServer(port: Int) {
        // The server gets this instance so its handlers can drive the mock; it starts right away.
        apiServer = ApiServerV3(this, port).also { it.start() }
    }

    private fun stopApiServer() {
        apiServer?.stop()
    }

    // ---- Kafka broker methods ----

    private fun startKafkaBroker() {
        // The field is assigned only after startup returns, so a failed startup leaves kafkaServer
        // null and stop skips the broker shutdown.
        val kafkaServer = KafkaServer(getKafkaConfig(), Time.SYSTEM, Option.empty(), false)
        logMock("Starting Ralraro's instance of Kafka")
        kafkaServer.startup()
        this.kafkaServer = kafkaServer
        logMock("Kafka started on $bootstrapHost:$bootstrapPort")
    }

    fun getKafkaConfig(): KafkaConfig {
        return KafkaConfig(buildBrokerProperties())
    }

    private fun buildBrokerProperties(): Properties {
        val properties = Properties()

        // Basic configuration
        properties.setProperty("broker.id", "0")

        // ---------- LISTENERS ----------
        val advertisedHost = System.getenv("RALRARO_KAFKA_HOST") ?: "ralraro-kafka"
        val advertisedPort = System.getenv("RALRARO_KAFKA_PORT") ?: "9093"

        properties.setProperty(
            "listeners",
            "INTERNAL://0.0.0.0:$bootstrapPort,EXTERNAL://0.0.0.0:$advertisedPort"
        )

        properties.setProperty(
            "advertised.listeners",
            "INTERNAL://$bootstrapHost:$bootstrapPort,EXTERNAL://$advertisedHost:$advertisedPort"
        )

        properties.setProperty(
            "listener.security.protocol.map",
            "INTERNAL:PLAINTEXT,EXTERNAL:PLAINTEXT"
        )

        // Must name a listener in the protocol map above, otherwise KafkaConfig rejects the
        // properties.
        properties["inter.broker.listener.name"] = "INTERNAL"

        // ---------- STORAGE ----------
        properties.setProperty("log.dirs", logDir)

        // ---------- ZOOKEEPER ----------
        properties.setProperty("zookeeper.connect", zooKeeperConnect)

        // Only one broker exists, so the consumer-offsets topic needs replication factor 1; the
        // Kafka default of 3 could not be satisfied.
        properties.setProperty("offsets.topic.replication.factor", "1")

        return properties
    }

    fun startZooKeeper(): TestingServer {
        // Kept in a field so stop can close it.
        val zooKeeperServer = TestingServer(zooKeeperPort)
        logMock("Starting Ralraro's instance of Zookeeper")
        zooKeeperServer.start()
        this.zooKeeperServer = zooKeeperServer
        return zooKeeperServer
    }

    override fun subscribe(reset: Boolean, subscribeToAll: Boolean): ThreadCloser {
        // Passes the local broker config even with an external broker, because runSubscriber
        // builds consumer properties on top of it.
        return subscribe(this.getKafkaConfig(), reset, subscribeToAll)
    }

    /**
     * Returns a snapshot taken under the instance lock, so callers can iterate while the
     * subscriber thread appends.
     */
    @Synchronized
    fun getReceivedMessages(): List<KafkaMessage> {
        return receivedMessages?.toList() ?: emptyList()
    }

    @Synchronized
    fun getValidMessages(): List<KafkaMessage> {
        return validMessages.toList()
    }

    @Synchronized
    fun getInvalidMessages(): List<KafkaMessageError> {
        return invalidMessages.toList()
    }

    fun getTopics(): List<String> {
        return topics
    }

    /**
     * Each call replaces receivedMessages with a fresh list, dropping earlier records, and starts
     * a new consumer thread. The returned ThreadCloser wraps that thread.
     */
    override fun subscribe(
        config: KafkaConfig?,
        reset: Boolean,
        subscribeToAll: Boolean
    ): ThreadCloser {
        receivedMessages = mutableListOf()
        val thread = Thread {
            runSubscriber(this@EmbeddedKafka, subscribeToAll, config, reset)
        }
        thread.start()
        subscriberThread = thread
        return ThreadCloser(thread)
    }

    /**
     * Loops until an exception, such as an interrupt, ends it. When subscribeToAll is set, each
     * pass lists the broker topics, removes spec topics and already-known unknown topics, and
     * reassigns if any remain. For example, with broker topics a, b and x and spec topics a and b,
     * x is added on the first pass and ignored afterwards. Each record from a 100 ms poll goes to
     * onRecord.
     */
    private fun consumeLoop(
        admin: KafkaAdmin,
        topics: List<String>,
        consumer: KafkaConsumer<String, ByteArray>,
        reset: Boolean,
        subscribeToAll: Boolean
    ) {
        while (true) {
            if (subscribeToAll) {
                val unknownTopics =
                    subtractKeys(admin.listTopics(), this.topics) - this.unknownTopics.toSet()

                if (unknownTopics.isNotEmpty()) {
                    logMock("Found unknown topics: (${unknownTopics.joinToString(", ")}), which are not present in any specification")
                    assignPartitions(topics, unknownTopics, consumer, reset)

                    this.unknownTopics.addAll(unknownTopics)
                    logMock(this.unknownTopics)
                }
            }

            val records = consumer.poll(Duration.ofMillis(100))
            for (record in records) {
                onRecord(this, record)
            }
        }
    }

    /**
     * assign replaces the whole assignment, so the list must contain spec topics, new unknown
     * topics and previously found unknown topics, or earlier ones would stop being read. Only
     * partition 0 of each topic is assigned.
     */
    private fun assignPartitions(
        topics: List<String>,
        unknownTopics: Set<String>,
        consumer: KafkaConsumer<String, ByteArray>,
        reset: Boolean
    ) {
        val topicPartitions = topics.map { TopicPartition(it, 0) }
        val unknownTopicPartitions = unknownTopics.map { TopicPartition(it, 0) }
        val existingUnknownTopicPartitions = this.unknownTopics.map { TopicPartition(it, 0) }

        consumer.assign(topicPartitions + unknownTopicPartitions + existingUnknownTopicPartitions)
        consumer.poll(Duration.ZERO)

        // Only the newly found unknown partitions are rewound; already assigned partitions keep
        // their positions.
        if (reset) {
            unknownTopicPartitions.forEach { partition ->
                consumer.seekToBeginning(Collections.singletonList(partition))
            }
        }
    }

    /**
     * Synchronized because it mutates lists and counts that callers read. Every record is added to
     * receivedMessages whether it validated or not, so waitForMessageCount also counts invalid
     * messages.
     */
    @Synchronized
    private fun handleRecord(
        message: KafkaMessage,
        rawValue: ByteArray? = null
    ) {
        val isUnknownTopic = unknownTopics.any { it == message.topic }
        if (isUnknownTopic) {
            incrementCount(message.topic)
            logMock("Ralraro received a message on an unknown topic: '${message.topic}' with value = ${message.value}, Headers = ${message.headers}")
        } else {
            logMock("Ralraro received a message on topic: '${message.topic}'. Deserializing the received message...")
            val deserializedMessage = deserializeMessage(message, rawValue)
            if (deserializedMessage != null) {
                replyIfNeeded(deserializedMessage)
            }
        }
        receivedMessages?.add(message)
    }

    /**
     * The first spec that declares a reply wins. A reply whose topic equals the incoming topic is
     * skipped, so the mock does not publish onto the topic it just consumed from. The reply
     * topic's pattern decides the encoding: an Avro payload pattern means the payload is
     * serialized with its schema and sent as bytes; otherwise the payload is sent as text.
     */
    private fun replyIfNeeded(deserializedMessage: KafkaMessage) {
        val reply = specs.firstNotNullOfOrNull {
            val kafkaMessage = ExampleKafkaMessage(
                deserializedMessage.topic,
                deserializedMessage.value,
                deserializedMessage.headers
            )
            it.findReplyFor(kafkaMessage)
        }

        if (reply != null && deserializedMessage.topic != reply.topic) {
            val admin = KafkaAdmin(bootstrapHost, bootstrapPort)

            logMock(lineSeparator + "Publishing the following reply message on the reply topic '${reply.topic}'")
            logMock(reply.payload + lineSeparator)
            logMock("Headers: ${reply.headers}$lineSeparator")
            val message = KafkaMessage(
                reply.topic,
                "",
                reply.payload,
                reply.headers
            )
            val schema = findPattern(message)?.first
            val replyPattern = schema?.payloadPattern

            if (replyPattern != null && replyPattern is AvroPattern) {
                val msg = ExampleKafkaMessage(
                    message.topic,
                    message.value,
                    message.headers,
                    avroSchema = replyPattern.schema
                )

                admin.publishBinaryMessage(msg.topic, AvroPattern.serialize(msg.payload, replyPattern.schema), msg.headers)
            } else {
                admin.publishMessage(
                    reply.topic,
                    reply.payload,
                    reply.headers
                )
            }
        }
    }

    /**
     * Polls every 500 ms with no timeout, so it returns only after the subscriber thread sets
     * ready.
     */
    fun awaitReady() {
        while (!ready) {
            Thread.sleep(500)
        }
    }

    /**
     * Returns the validated message, or null in three cases. When no pattern exists for the topic,
     * it only logs and neither records nor counts the message. When parsing fails or the match
     * fails, it records the message in invalidMessages. On success, it adds a copy with the
     * decoded value and any Avro schema to validMessages and counts the topic.
     */
    fun deserializeMessage(
        deserializedMessage: KafkaMessage,
        rawValue: ByteArray?
    ): KafkaMessage? {
        val (pattern, resolver) = findPattern(deserializedMessage) ?: return null.also {
            logMock("Failed to deserialize. Could not find a message schema for topic ${deserializedMessage.topic}")
        }

        // Avro decoding happens only when raw bytes are present and the payload pattern is Avro;
        // in every other case, including a null decode result, the record's string value is used.
        val deserializedContent = rawValue?.let {
            when (val messagePattern = pattern.payloadPattern) {
                is AvroPattern -> AvroPattern.deserialize(it, messagePattern.schema)
                else -> null
            }
        } ?: deserializedMessage.value

        logMock("Ralraro received a message on topic: '${deserializedMessage.topic}' with Value = $deserializedContent, Headers = ${deserializedMessage.headers}")

        val messageToValidate = ParsedMessage(
            deserializedContent,
            deserializedMessage.headersToJson()
        )

        val parsedMessage = try {
            pattern.parseValues(
                MessageRef(messageToValidate.payload, messageToValidate.headers, messageToValidate.raw),
                resolver
            )
        } catch (e: Throwable) {
            logMock("Error parsing message: $deserializedMessage")
            logMock(exceptionCauseMessage(e))
            invalidMessages.add(KafkaMessageError(deserializedMessage, exceptionCauseMessage(e)))
            return null
        }

        // breadCrumb tags any failure report with the topic name.
        val result = pattern.matchValues(parsedMessage, resolver).breadCrumb(deserializedMessage.topic)
        if (result is Result.Failure) {
            invalidMessages.add(KafkaMessageError(deserializedMessage, result.reportString()))
            return null
        }

        incrementCount(deserializedMessage.topic)
        val messagePattern = pattern.payloadPattern
        return deserializedMessage.copy(
            value = deserializedContent,
            avroSchema = if (messagePattern is AvroPattern) messagePattern.schema else null
        ).also { validMessages.add(it) }
    }

    /**
     * Looks for a RECEIVE operation in every spec first and only then for SEND, so a receive
     * definition in any spec takes priority over a send definition in an earlier spec.
     */
    private fun findPattern(deserializedMessage: KafkaMessage): Pair<MessagePattern, Resolver>? {
        return specs.firstNotNullOfOrNull {
            it.findOperationPattern(
                deserializedMessage.topic,
                ChannelAction.RECEIVE.toString()
            )
        } ?: specs.firstNotNullOfOrNull {
            it.findOperationPattern(
                deserializedMessage.topic,
                ChannelAction.SEND.toString()
            )
        }
    }

    @Synchronized
    private fun incrementCount(topic: String) {
        topicCounts[topic] = (topicCounts[topic] ?: 0) + 1
    }

    /**
     * Removes data from a previous run so the local broker starts with empty logs; start calls it
     * before ZooKeeper starts.
     */
    fun deleteLogDir() {
        val logDir = File(logDir)
        if (logDir.exists()) {
            logDir.deleteRecursively()
        }
    }

    /**
     * With verify set, it waits until the total number of received messages reaches the sum of
     * expectation counts or the timeout passes, then verifies. Shutdown follows: the subscriber
     * interrupt, the API server, the broker (waiting until it finishes), and ZooKeeper with its
     * errors ignored. A license error is listed before the verification errors but does not change
     * the success flag; skipping verification yields success false.
     */
    override fun stop(verify: Boolean, timeoutMs: Int): VerificationResult {
        var verificationResult: VerificationResult
        if (verify) {
            val totalExpected = expectations.sumOf { it.count }
            waitForMessageCount(totalExpected, timeoutMs)
            verificationResult = verifyExpectations()
        } else {
            verificationResult = VerificationResult(
                false,
                listOf("Verification not performed")
            )
        }
        interruptSubscriber()
        stopApiServer()
        kafkaServer?.shutdown()
        kafkaServer?.awaitShutdown()
        runCatching {
            zooKeeperServer?.close()
        }

        val errors = mutableListOf<String>()
        runCatching { setupLicense() }.onFailure { e ->
            errors.add(e.message ?: "Error checking message limit")
        }
        errors.addAll(verificationResult.errors)

        return VerificationResult(verificationResult.success, errors)
    }

    fun interruptSubscriber() {
        // The interrupt surfaces in the consumer's poll as InterruptException, which runSubscriber
        // treats as a normal shutdown.
        subscriberThread?.interrupt()
    }

    @Synchronized
    fun printMessages() {
        logMock("Valid Messages")
        for (message in validMessages) {
            logMock(message)
        }
        logMock()
        logMock("Invalid Messages")
        for (error in invalidMessages) {
            logMock(error)
        }
    }

    @Synchronized
    fun reset() {
        receivedMessages?.clear()
        validMessages.clear()
        invalidMessages.clear()
        expectations.clear()
        topicCounts.clear()
        unknownTopics.clear()
    }

    /**
     * Counts only sleep time in 100 ms steps, so a 10000 ms timeout allows at most 100 checks. It
     * returns without error when the timeout is reached.
     */
    fun waitForMessageCount(count: Int = 1, timeoutMs: Int = 10_000) {
        var waitedMs = 0

        while (getReceivedMessages().size < count && waitedMs < timeoutMs) {
            Thread.sleep(100)
            waitedMs += 100
        }
    }

    /**
     * Rejects topics that no spec declares. Otherwise it waits in 100 ms steps until enough
     * received messages on the topic pass matchesHeaders, or the timeout runs out, and then
     * returns silently.
     */
    fun waitForMessages(
        topic: String,
        count: Int = 1,
        timeoutMs: Int = 10_000,
        headers: Map<String, String> = emptyMap()
    ) {
        if (topic !in this@EmbeddedKafka.topics) {
            throw ContractException("Cannot wait for messages on topic: $topic as it is not defined in any specification")
        }
        var waitedMs = 0

        while (true) {
            val matching = getReceivedMessages().filter {
                it.topic == topic &&
                        matchesHeaders(it, headers)
            }

            if (matching.size >= count || waitedMs >= timeoutMs) return

            Thread.sleep(100)
            waitedMs += 100
        }
    }

    /**
     * If any topic is not declared in a spec, the whole list is rejected and the previous
     * expectations stay in place; otherwise the new list replaces the old one instead of being
     * appended.
     */
    override fun setExpectations(expectations: List<Expectation>) {
        val expectationTopics = expectations.map { it.topic }

        val unknownTopics = expectationTopics.filter { it !in this@EmbeddedKafka.topics }

        if (unknownTopics.isNotEmpty()) {
            throw ContractException(
                "The following topics (${unknownTopics.joinToString { it }}) were not found in any specification"
            )
        }

        this.expectations = expectations.toMutableList()
    }

    fun setExcludedTopics(topics: List<String>) {
        this.excludedTopics = topics.toMutableList()
    }

    /**
     * Passes the live collections while holding the lock, so the subscriber cannot change them
     * during verification.
     */
    @Synchronized
    override fun verifyExpectations(reset: Boolean): VerificationResult {
        return ExpectationVerifier(
            expectations,
            validMessages,
            topicCounts,
            invalidMessages,
            topics,
            reset,
            excludedTopics
        ).verify()
    }

    /**
     * Considers only RECEIVE patterns, unlike findPattern, and throws when the topic has none. The
     * expected value is parsed to concrete values; each valid message on the topic is parsed to
     * types and matched against it, and one success is enough.
     */
    @Synchronized
    fun isExpectedMessage(expectedMessage: KafkaMessage): Boolean {
        val topic = expectedMessage.topic

        val (messagePattern, resolver) = specs.firstNotNullOfOrNull {
            it.findOperationPattern(
                topic,
                ChannelAction.RECEIVE.toString()
            )
        } ?: throw ContractException("Could not find topic $topic")

        val expectedExampleMessage = messagePattern.parseValues(
            MessageRef(
                expectedMessage.value
            ), resolver
        )

        logMock("Message received for verification with topic: ${expectedMessage.topic}, key: ${expectedMessage.key}, value:${expectedMessage.value}")

        return validMessages.filter {
            it.topic == topic
        }.any {
            val actualMessagePattern = messagePattern.parseToTypes(
                MessageRef(it.value),
                resolver
            )

            actualMessagePattern.matchValues(expectedExampleMessage, resolver) is Result.Success
        }
    }

    /**
     * Called for every consumed record, before each publish in publishValidMessages, and once in
     * stop.
     */
    private fun setupLicense() {
        LicenseData.setup(EnvironmentConfig.license()).utilize(LicensedProduct.KAFKA)
    }

    companion object {
        /**
         * Spec files that raise ContractException are logged and skipped; any other exception
         * propagates. Each remaining builder is built into a feature.
         */
        @JvmStatic
        fun create(specPaths: List<String>, host: String = "localhost", port: Int = 9092, logDir: String = "./kafka-logs", contractPatterns: List<Map<String, String>> = emptyList(), groupId: String, externalBroker: String? = null): EmbeddedKafka {
            val specs: List<AsyncFeatureV3> = specPaths.mapNotNull { contractFile ->
                try {
                    val contractText = readOverlayText(File(contractFile))
                    AsyncApiContractBuilder.fromFile(
                        contractFile,
                        contractText,
                        contractPatterns
                    )
                } catch (e: ContractException) {
                    logMock(e.errorMessage)
                    null
                }
            }.map {
                it.build()
            }
            return EmbeddedKafka(specs, host, port, logDir, groupId, externalBroker)
        }

        @JvmStatic
        @Deprecated("Use connectWithBroker() or startInMemoryBroker() instead")
        fun create(
            host: String = "localhost", port: Int = 9092, logDir: String = "./kafka-logs",
            contractPatterns: List<Map<String, String>> = emptyList()
        ): EmbeddedKafka {
            // Delegates with a contract source that selects no entries.
            return create(host, port, logDir, contractPatterns) {
                emptyList()
            }
        }

        @JvmStatic
        fun create(
            host: String = "localhost", port: Int = 9092, logDir: String = "./kafka-logs",
            contractPatterns: List<Map<String, String>> = emptyList(),
            deleteTopics: Boolean = false,
            contractSource: (ContractSource) -> List<ContractSourceEntry> = { emptyList() }
        ): EmbeddedKafka {
            // Deletes the spec topics first when asked, then subscribes with reset and
            // subscribeToAll off, without starting the API server or a broker.
            return create(host, port, logDir, contractPatterns, contractSource).also { embeddedKafka ->
                if (deleteTopics) embeddedKafka.deleteAllTopicsInSpec()
                embeddedKafka.subscribe(false, false)
            }
        }

        @JvmStatic
        fun startInMemoryBroker(
            host: String = "localhost", port: Int = 9092, logDir: String = "./kafka-logs",
            contractPatterns: List<Map<String, String>> = emptyList()
        ): EmbeddedKafka {
            // Same construction as the deprecated create, after which the instance is started at
            // once.
            return create(host, port, logDir, contractPatterns) {
                emptyList()
            }.also { embeddedKafka ->
                embeddedKafka.start()
            }
        }

        @JvmStatic
        fun create(
            host: String = "localhost", port: Int = 9092, logDir: String = "./kafka-logs",
            contractPatterns: List<Map<String, String>> = emptyList(),
            contractSource: (ContractSource) -> List<ContractSourceEntry>
        ): EmbeddedKafka {
            // Collects contract paths through contractFilePathsFrom using the config file name,
            // the fixed source directory and the adapted selector. The consumer group comes from
            // CONSUMER_GROUP_ID, or is empty when unset, and no external broker is set.
            logger.debug("No contractPaths specified. Using configuration file named ralraro.json")
            val sourceDir = ".ralraro"
            val contractSelector = PredicateAdapter(contractSource)
            val contracts: List<String> = contractFilePathsFrom(getConfigFileName(), sourceDir, contractSelector).map { it.path }
            val groupId = readEnvVarOrProperty("CONSUMER_GROUP_ID", "CONSUMER_GROUP_ID") ?: ""
            return create(contracts, host, port, logDir, contractPatterns, groupId, null)
        }

        internal fun String.isContractFile(): Boolean {
            // The suffix check is case-sensitive, so ".YAML" does not match.
            return endsWith(".yaml") || endsWith(".json")
        }

        // ---- Subscriber methods ----

        private fun runSubscriber(
            kafka: EmbeddedKafka,
            subscribeToAll: Boolean,
            config: KafkaConfig?,
            reset: Boolean
        ) {
            // With no local broker, topics are created here on the target broker; a failure is
            // printed and subscription continues.
            if (kafka.kafkaServer == null) {
                logMock("Creating topics")
                try {
                    kafka.createTopics()
                } catch (e: Exception) {
                    logMock("Failed to create topics")
                    e.printStackTrace()
                }
            }

            val admin = KafkaAdmin(kafka.bootstrapHost, kafka.bootstrapPort)
            // When subscribing to all, an empty topic listing falls back to the spec topics.
            val topicsToSubscribe = if (subscribeToAll) {
                val allTopics = admin.listTopics()
                if (allTopics.isNotEmpty()) {
                    logMock("Got list of all Kafka topics (${allTopics.joinToString(", ")})")
                    allTopics
                } else {
                    logMock("Couldn't find any topics, using topics provided to Kafka ${kafka.topics.joinToString(", ")}()")
                    kafka.topics
                }
            } else {
                kafka.topics
            }

            // These entries override the same keys taken from the broker config. Values are read
            // as raw bytes so Avro payloads can be decoded later, and new groups start from the
            // earliest offset.
            val consumerSettings = listOf(
                "key.deserializer" to StringDeserializer::class.qualifiedName!!,
                "value.deserializer" to ByteArrayDeserializer::class.qualifiedName!!,
                "bootstrap.servers" to "${kafka.bootstrapHost}:${kafka.bootstrapPort}",
                "group.id" to kafka.groupId,
                "auto.offset.reset" to "earliest",
                "enable.auto.commit" to "true",
            )
            // Consumer settings take precedence over the broker configuration
            val consumerProps = config!!.props().mapKeys { it.key.toString() } + consumerSettings

            logMock("Starting consumer using the following config:")
            logMock(consumerProps)
            logMock()
            logMock("Setting up listeners")
            logMock("Listening on topics: (${topicsToSubscribe.joinToString(", ")})")

            // Partitions are assigned manually (partition 0 of each topic), so group rebalancing
            // never decides what this consumer reads.
            val consumer = KafkaConsumer<String, ByteArray>(consumerProps)
            consumer.assign(topicsToSubscribe.map { TopicPartition(it, 0) })

            consumer.poll(Duration.ofMillis(0))

            // With reset, every assigned partition is rewound to its start before ready is set.
            if (reset) {
                for (partition in consumer.assignment()) {
                    consumer.seekToBeginning(Collections.singletonList(partition))
                }
            }

            // Set after the seeks, so callers of awaitReady see consumer positions already fixed.
            kafka.ready = true

            try {
                // use closes the consumer however the loop ends. Both interrupt exception types
                // end the thread quietly; any other exception propagates out of the thread.
                consumer.use { kafka.consumeLoop(admin, kafka.topics, consumer, reset, subscribeToAll) }
            } catch (e: InterruptedException) {
                logMock("Subscriber thread shutdown")
            } catch (e: InterruptException) {
                logMock("Subscriber thread shutdown")
            }
        }

        /**
         * A license failure ends the process through exitWithMessage before the record is handled.
         * The raw value bytes go along for Avro decoding.
         */
        private fun onRecord(kafka: EmbeddedKafka, rec: ConsumerRecord<String, ByteArray>) {
            try {
                kafka.setupLicense()
            } catch (e: Exception) {
                exitWithMessage(e.message ?: "")
            }
            val message = KafkaMessage.fromConsumerRecord(rec)
            kafka.handleRecord(message, rec.value())
        }

    }

    /**
     * Sends every mismatch report to the mock log.
     */
    class LoggingErrorHandler : ErrorMismatchHandler {
        override fun reportError(message: String) {
            logMock(message)
        }
    }


}
