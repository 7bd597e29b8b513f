/*
 * Runs a Kafka mock driven by contract schemas. It can start its own ZooKeeper and Kafka broker,
 * or use one already at host:port when externalHost is set, and it creates every topic named in
 * the specifications before consuming from them on a background thread. Each consumed message is
 * checked against its topic's publish schema, falling back to the subscribe schema, and is sorted
 * into valid or invalid lists with per-topic counts, which verifyExpectations later compares with
 * the caller's expectations. trigger works the other way: it validates payloads against a topic's
 * publish schema and publishes only those that match. The lists and counts are shared between the
 * subscriber thread and callers, so readers use synchronized accessors that return copies.
 */
package io.ralraro.kafka.message

import io.ralraro.async.client.KafkaClient as KafkaAdmin
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.configFileName
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.utilities.ContractSource
import io.ralraro.core.utilities.ContractSourceEntry
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.kafka.ErrorMismatchHandler
import io.ralraro.kafka.Expectation
import io.ralraro.kafka.KafkaMock
import io.ralraro.kafka.VerificationResult
import io.ralraro.kafka.asyncapi.parser.AsyncApiParser
import io.ralraro.kafka.channel.MessagePatterns
import io.ralraro.kafka.httpserver.ApiServer
import io.ralraro.kafka.message2.KafkaMessage as RawKafkaMessage
import io.ralraro.kafka.message2.ParsedMessage
import io.ralraro.kafka.overlay.EnvironmentConfig
import io.ralraro.kafka.overlay.logMock
import io.ralraro.kafka.overlay.readOverlayText
import io.ralraro.license.core.LicenseData
import io.ralraro.license.core.LicensedProduct
import java.io.File
import java.time.Duration
import java.util.Properties
import kafka.server.KafkaConfig
import kafka.server.KafkaServer
import org.apache.curator.test.TestingServer
import org.apache.kafka.clients.CommonClientConfigs
import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.errors.InterruptException
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.kafka.common.utils.Time
import scala.Option

/**
 * host and port are used by every admin client and by the consumer; logDir is the broker's log
 * directory and is wiped before an embedded broker starts; a non-null externalHost skips starting
 * ZooKeeper and the broker.
 */
class EmbeddedKafkaMock(
    private val specifications: List<SchemaContext>,
    private val host: String = "localhost",
    private val port: Int = 9092,
    private val logDir: String = "./kafka-logs",
    private val externalHost: String? = null
) : KafkaMock {

    /**
     * Stays null until subscribe runs, so getReceivedMessages returns an empty list before that;
     * afterwards it holds every consumed message, on known or unknown topics, in arrival order.
     */
    private var receivedMessages: MutableList<KafkaMessage>? = null
    /**
     * One map per specification, keyed by topic name, computed once at construction; every topic
     * list used for create, delete, wait and expectation checks comes from these keys.
     */
    private val specTopics = specifications.map { it.channelPatterns() }

    private var zooKeeperServer: TestingServer? = null
    private var kafkaServer: KafkaServer? = null
    private var adminServer: ApiServer? = null

    /**
     * Computed at construction, even when an external broker is used and ZooKeeper never starts.
     */
    private val zooKeeperPort = findFreePort("ZooKeeper")
    private val zooKeeperAddress = "127.0.0.1:$zooKeeperPort"

    /**
     * Set by the subscriber thread once its partitions are assigned; awaitReady polls it.
     */
    private var subscribed = false
    private var subscriberThread: Thread? = null

    /**
     * Only messages on specified topics that both parse and match their schema.
     */
    private val validMessages = mutableListOf<KafkaMessage>()
    /**
     * Parse failures and schema mismatches, each with its cause or report text.
     */
    private val invalidMessages = mutableListOf<KafkaMessageError>()
    private var expectations = mutableListOf<Expectation>()
    /**
     * Counts valid messages per specified topic and every message on an unknown topic.
     */
    private val messageCounts = mutableMapOf<String, Int>()
    /**
     * Topics found on the broker during an all-topics subscription that no specification names;
     * the consume loop appends to it.
     */
    private val unknownTopics = mutableListOf<String>()

    /**
     * Default handler for the two-argument trigger; every mismatch line goes to the mock log.
     */
    class LoggingErrorHandler : ErrorMismatchHandler {
        override fun reportError(message: String) {
            logMock(message)
        }
    }

    companion object Factory {
        @JvmStatic
        fun create(
            contractPaths: List<String>,
            host: String = "localhost",
            port: Int = 9092,
            logDir: String = "./kafka-logs",
            contracts: List<Map<String, String>> = emptyList(),
            externalHost: String? = null
        ): EmbeddedKafkaMock {
            // A contract file that throws ContractException while parsing is logged and dropped,
            // so one bad file shrinks the spec set instead of failing creation; other exceptions
            // still propagate.
            val specData = contractPaths.mapNotNull { path ->
                try {
                    AsyncApiParser(path, readOverlayText(File(path)))
                } catch (e: ContractException) {
                    logMock(e.errorMessage)
                    null
                }
            }.map { it.toSpecData() }

            // Each spec can expand into several schema contexts once the supplied example
            // contracts are applied.
            val schemaContexts = specData.flatMap { it.applyExamples(contracts) }

            return EmbeddedKafkaMock(schemaContexts, host, port, logDir, externalHost)
        }

        /**
         * Only the extension is checked: "a.yaml" and "b.json" pass, "c.yml" does not.
         */
        internal fun isContractFile(fileName: String): Boolean {
            return fileName.endsWith(".yaml") || fileName.endsWith(".json")
        }

        @JvmStatic
        @Deprecated(message = "Use connectWithBroker() or startInMemoryBroker() instead")
        fun createFromPaths(
            host: String = "localhost",
            port: Int = 9092,
            logDir: String = "./kafka-logs",
            contracts: List<Map<String, String>> = emptyList()
        ): EmbeddedKafkaMock {
            return createFromContracts(host, port, logDir, contracts) { it.stubContracts }
        }

        @JvmStatic
        fun createFromContracts(
            host: String = "localhost",
            port: Int = 9092,
            logDir: String = "./kafka-logs",
            contracts: List<Map<String, String>> = emptyList(),
            selector: (ContractSource) -> List<ContractSourceEntry>
        ): EmbeddedKafkaMock {
            logger.debug("No contractPaths specified. Using configuration file named ralraro.json")
            // The selector decides which entries of the configured contract source are used;
            // externalHost is not passed on, so instances built this way start their own broker
            // when start is called.
            val filePaths = contractFilePathsFrom(configFileName, ".ralraro", ContractSelectorAdapter(selector)).map { it.path }

            return create(filePaths, host, port, logDir, contracts)
        }


        @JvmStatic
        fun createWithSubscribe(
            host: String = "localhost",
            port: Int = 9092,
            logDir: String = "./kafka-logs",
            contracts: List<Map<String, String>> = emptyList(),
            subscribe: Boolean = false,
            selector: (ContractSource) -> List<ContractSourceEntry>
        ): EmbeddedKafkaMock {
            val mock = createFromContracts(host, port, logDir, contracts, selector)
            // The flag only controls deletion of the spec's topics, which needs a broker already
            // reachable at host:port; subscribing below happens either way.
            if (subscribe) {
                mock.deleteAllTopicsInSpec()
            }
            // No start call is made, so there is no admin server or embedded broker here;
            // runSubscriber creates the topics itself because kafkaServer stays null.
            mock.subscribe(false, false)
            return mock
        }

        @JvmStatic
        fun createAndStart(
            host: String = "localhost",
            port: Int = 9092,
            logDir: String = "./kafka-logs",
            contracts: List<Map<String, String>> = emptyList(),
        ): EmbeddedKafkaMock {
            val mock = createFromContracts(host, port, logDir, contracts) { it.stubContracts }
            mock.start()
            return mock
        }
    }

    /**
     * The single-argument form always subscribes after startup.
     */
    override fun start(adminPort: Int) = start(true, adminPort)

    /**
     * Order matters: the admin server comes up first; without externalHost, the old log directory
     * is removed so the broker starts with empty logs, and ZooKeeper must run before the broker
     * that connects to it; topics are created before subscribing so the consumer's partitions
     * exist. With externalHost, topic creation still targets host:port.
     */
    override fun start(subscribeToTopics: Boolean, adminPort: Int) {
        startAdminServer(adminPort)
        if (externalHost == null) {
            deleteContractDataDir()
            startZooKeeper()
            startKafkaBroker()
        }
        createTopics()
        if (subscribeToTopics) {
            subscribe()
        }
    }

    /**
     * Triggers messages to be sent to a Kafka topic.
     * Validates the messages before publishing them.
     * Returns the validation result of every message.
     */
    override fun trigger(topic: String, payloads: List<String>): TriggerResult {
        return trigger(topic, payloads, LoggingErrorHandler())
    }

    /**
     * The first specification with a pattern for the topic wins; a topic defined nowhere, or
     * lacking a publish operation, throws ContractException before anything is published.
     */
    override fun trigger(topic: String, payloads: List<String>, errorHandler: ErrorMismatchHandler): TriggerResult {
        val admin = KafkaAdmin(host, port)

        val definitionsForTopic = specifications.mapNotNull { schemaContext ->
            schemaContext.findPattern(targetTopic = topic)
        }.firstOrNull() ?: throw ContractException("Cannot publish message on topic: $topic as it is not defined in any specification")

        val (channel, resolver) = definitionsForTopic

        val publishDefinition = channel.operationPatterns["publish"] ?: throw ContractException("publish operation not defined on $topic")

        val patterns = publishDefinition.patterns

        logMock("Publishing messages on topic: $topic")

        // Each payload must be a JSON object with a "payload" field and an optional "headers"
        // object; a payload that fails to parse throws out of trigger before any message is sent.
        val messages =
            payloads.map { it.parseKafkaMessage() }

        // Pairs each validation Result with its message, in input order.
        val validatedMessages = validatePayloads(messages, patterns, resolver)

        // Rejected messages go only to errorHandler; they still appear in the returned
        // TriggerResult.
        val invalidMessages = validatedMessages.filter { !it.first.isSuccess() }
        invalidMessages.forEach { (_, msg) ->
            errorHandler.reportError("The following message was not published as it does not match the publish message schema for $topic:")
            errorHandler.reportError(msg.raw ?: "")
        }

        validatedMessages
            .filter { it.first.isSuccess() }
            .map { it.second }.map { message ->
                val headers = parsedJSONObject(message.headers.ifEmpty { "{}" } ).jsonObject.map { entry ->
                    entry.key to entry.value.toStringLiteral()
                }.toMap()

                // Runs before each publish; if it throws, the remaining valid messages are not
                // sent and no TriggerResult is returned.
                setupLicense()

                admin.publishMessage(
                    topic,
                    message.payload,
                    headers
                )
            }

        return TriggerResult(messageValidationResults = validatedMessages)
    }

    private fun String.parseKafkaMessage(): RawKafkaMessage {
        val jsonValue = parsedJSONObject(this)
        // A missing "payload" key yields the string "null", because toString is called on the null
        // lookup result.
        val payload = jsonValue.jsonObject["payload"].toString()
        val headers = jsonValue.jsonObject["headers"]?.toString().orEmpty()

        // The original text is kept as raw so error reports can print the message exactly as
        // given.
        return RawKafkaMessage(payload, headers, this)
    }

    private fun validatePayloads(messages: List<RawKafkaMessage>, patterns: MessagePatterns, resolver: Resolver) =
        messages.map {
            validateMessage(it, patterns, resolver) to it
        }

    private fun isValidMessage(message: RawKafkaMessage, patterns: MessagePatterns, resolver: Resolver) =
         validateMessage(message, patterns, resolver).isSuccess()

    /**
     * Every throwable from parsing or matching becomes a Failure carrying its cause message, so
     * one bad payload cannot stop validation of the others; match failures are logged with their
     * report.
     */
    private fun validateMessage(message: RawKafkaMessage, patterns: MessagePatterns, resolver: Resolver): Result {
        try {
            val parsedMessage = patterns.parseMessage(message, resolver)
            val result = patterns.matchMessage(parsedMessage, resolver)
            if(result is Result.Failure) {
                logMock("Error validating message: $message")
                logMock(result.reportString())
            }
            return result
        } catch(e: Throwable) {
            logMock("Error parsing message: $message")
            logMock(exceptionCauseMessage(e))
            return Result.Failure(exceptionCauseMessage(e))
        }
    }

    /**
     * Pairs each command request topic with the command reply topic that shares its prefix.
     */
    fun getCommandTopicPairs(): Map<String, String> {
        // Topics are grouped by the text before their last dot: "orders.commandRequest" and
        // "orders.commandReply" share "orders" and pair up. Groups missing either side are
        // dropped, and the first match wins when a group has several.
        return specTopics.flatMap { it.keys }
            .groupBy { it.substringBeforeLast(".") }
            .mapNotNull { (_, topics) ->
                val requestTopic = topics.firstOrNull { it.endsWith("commandRequest") }
                val replyTopic = topics.firstOrNull { it.endsWith("commandReply") }
                if (requestTopic != null && replyTopic != null) requestTopic to replyTopic else null
            }.toMap()
    }

    override fun deleteAllTopicsInSpec(timeoutMs: Long) {
        val admin = KafkaAdmin(host, port)
        val allTopics = specTopics.map { it.keys }.flatten()
        // One delete call per topic, each with its own timeout, so the total wait can reach topic
        // count times timeoutMs.
        for(topic in allTopics) {
            admin.deleteTopics(listOf(topic), timeoutMs)
        }
    }

    fun deleteTopic(topic: String, timeoutMs: Long = 10L) {
        val admin = KafkaAdmin(host, port)
        admin.deleteTopics(listOf(topic), timeoutMs)
    }

    /**
     * Called by start and by runSubscriber when this instance has no embedded broker.
     */
    fun createTopics() {
        val admin = KafkaAdmin(host, port)

        for(channel in specTopics) {
            for(topic in channel.keys) {
                logMock("Creating topic $topic")
                admin.createTopic(topic)
            }
        }
    }

    fun createTopics(topics: List<String>) {
        val admin = KafkaAdmin(host, port)

        for(topic in topics) {
            logMock("Creating topic $topic")
            admin.createTopic(topic)
        }
    }

    fun getZooKeeperAddress(): String {
        return zooKeeperAddress
    }

    fun startAdminServer(adminPort: Int){
        val apiServer = ApiServer(this, adminPort)
        adminServer = apiServer
        apiServer.start()
    }

    private fun stopAdminServer() {
        adminServer?.stop()
    }

    private fun startKafkaBroker() {
        // kafkaServer is assigned only after startup returns, which is the field runSubscriber
        // checks to decide whether to create topics itself.
        val mockServer = KafkaServer(getKafkaConfig(), Time.SYSTEM, Option.empty(), false)
        logMock("Starting Ralraro's instance of Kafka")
        mockServer.startup()
        kafkaServer = mockServer
        logMock("Kafka started on $host:$port")
    }

    fun getKafkaConfig(): KafkaConfig {
        return KafkaConfig(brokerProperties())
    }

    /**
     * Two plaintext listeners: INTERNAL on port, advertised as host:port, which the admin client
     * and consumer use, and EXTERNAL on a port and host taken from two environment variables with
     * fixed defaults. The local externalHost shadows the constructor parameter and is unrelated to
     * it.
     */
    private fun brokerProperties() = Properties().apply {
        setProperty("broker.id", "0")

        val externalHost = System.getenv("RALRARO_KAFKA_HOST") ?: "ralraro-kafka"
        val externalPort = System.getenv("RALRARO_KAFKA_PORT") ?: "9093"

        setProperty("listeners", "INTERNAL://0.0.0.0:$port,EXTERNAL://0.0.0.0:$externalPort")
        setProperty(
            "advertised.listeners",
            "INTERNAL://$host:$port,EXTERNAL://$externalHost:$externalPort"
        )
        setProperty(
            "listener.security.protocol.map",
            "INTERNAL:PLAINTEXT,EXTERNAL:PLAINTEXT"
        )
        put("inter.broker.listener.name", "INTERNAL")

        setProperty("log.dirs", logDir)
        setProperty("zookeeper.connect", zooKeeperAddress)
        // A replication factor of 1 matches the single broker with id 0.
        setProperty("offsets.topic.replication.factor", "1")
    }

    fun startZooKeeper(): TestingServer {
        val server = TestingServer(zooKeeperPort)
        logMock("Starting Ralraro's instance of Zookeeper")
        server.start()
        zooKeeperServer = server
        return server
    }

    override fun subscribe(seekToBeginning: Boolean, useAllTopics: Boolean): ThreadCloser {
        // Always uses the embedded broker's config, even with an external broker; runSubscriber
        // copies its properties into the consumer config.
        return subscribe(getKafkaConfig(), seekToBeginning, useAllTopics)
    }

    @Synchronized
    fun getReceivedMessages(): List<KafkaMessage> {
        // Returns a snapshot, since the subscriber thread keeps appending under the same lock.
        return receivedMessages.orEmpty().toList()
    }

    @Synchronized
    fun getValidMessages(): List<KafkaMessage> {
        return validMessages.toList()
    }

    @Synchronized
    fun getInvalidMessages(): List<KafkaMessageError> {
        return invalidMessages.toList()
    }

    fun getAllTopics(): List<String> {
        return specTopics.map { it.keys }.flatten()
    }

    override fun subscribe(config: KafkaConfig?, seekToBeginning: Boolean, useAllTopics: Boolean): ThreadCloser {
        // Each subscribe replaces the received-message list with a new empty one before the thread
        // starts.
        receivedMessages = mutableListOf()
        val thread = Thread { runSubscriber(useAllTopics, config, seekToBeginning) }
        thread.start()
        subscriberThread = thread
        return ThreadCloser(thread)
    }

    private fun consumeLoop(
        admin: KafkaAdmin,
        topics: List<String>,
        consumer: KafkaConsumer<String, String>,
        seekToBeginning: Boolean,
        useAllTopics: Boolean
    ) {
        // Runs until the thread is interrupted, which makes poll throw InterruptException;
        // runSubscriber catches it.
        while (true) {
            // With all topics enabled, the broker's topic list is checked on every 100 ms cycle;
            // topics already in unknownTopics are removed, so each new one is logged and assigned
            // once.
            if (useAllTopics) {
                val newUnknownTopics = subtractKeys(admin.listTopics(), specTopics)
                    .minus(unknownTopics.toSet())

                if (newUnknownTopics.isNotEmpty()) {
                    logMock("Found unknown topics: (${newUnknownTopics.joinToString(", ")}), which are not present in any specification")
                    // unknownTopics is extended only after the reassignment, so inside
                    // assignPartitions the earlier and the new unknown topics do not overlap.
                    assignPartitions(topics, newUnknownTopics, consumer, seekToBeginning)
                    unknownTopics.addAll(newUnknownTopics)
                    logMock(unknownTopics)
                }
            }
            val incomingMessages = consumer.poll(Duration.ofMillis(100))
            incomingMessages.forEach {
                // The licence check runs for every consumed record before it is handled.
                setupLicense()
                onMessageReceived(KafkaMessage(it))
            }
        }
    }

    private fun assignPartitions(
        topics: List<String>,
        newUnknownTopics: Set<String>,
        consumer: KafkaConsumer<String, String>,
        seekToBeginning: Boolean
    ) {
        // Only partition 0 of each topic is consumed; records on other partitions are never read.
        val partitions = topics.map { topic -> TopicPartition(topic, 0) }
        val newPartitions = newUnknownTopics.map { topic -> TopicPartition(topic, 0) }
        val unknownPartitions = unknownTopics.map { topic -> TopicPartition(topic, 0) }
        // assign replaces the whole assignment, so spec, new and earlier unknown partitions must
        // all be passed together.
        consumer.assign(partitions + newPartitions + unknownPartitions)
        consumer.poll(Duration.ofMillis(0))
        if (seekToBeginning) {
            // Only the new partitions are rewound; existing ones keep their positions.
            newPartitions.forEach { consumer.seekToBeginning(listOf(it)) }
        }
    }

    /**
     * Messages on unknown topics are counted but never validated; every message, known or not, is
     * appended to receivedMessages once subscribe has run.
     */
    @Synchronized
    fun onMessageReceived(message: KafkaMessage) {
        if (unknownTopics.contains(message.topic)) {
            countMessage(message.topic)

            logMock(
                "Ralraro received a message on an unknown topic: '" +
                        "${message.topic}' with Key = ${message.key}, Value = ${message.value}, " +
                        "Headers = ${message.headersToJson()}"
            )
        } else {
            logMock(
                "Ralraro received a message on topic: '" +
                        "${message.topic}' with Key = ${message.key}, Value = ${message.value}, " +
                        "Headers = ${message.headersToJson()}"
            )

            validateAndStore(message)
        }

        receivedMessages?.add(message)
    }

    /**
     * Polls every 500 ms with no timeout; it never returns if the subscriber thread fails before
     * assigning partitions.
     */
    fun awaitReady() {
        while(!subscribed) {
            Thread.sleep(500)
        }
    }

    fun validateAndStore(message: KafkaMessage) {
        // The publish schema is preferred and the subscribe schema is the fallback, taking the
        // first specification that has one.
        val patterns = specifications.mapNotNull { it.findPatternFor(message.topic, "publish") }.firstOrNull() ?: specifications.mapNotNull { it.findPatternFor(message.topic, "subscribe") }.firstOrNull()

        // A message with no schema is logged only: it lands in neither list and is not counted.
        if(patterns == null) {
            logMock("Could not find a message schema for topic ${message.topic}")
            return
        }

        val (actualPatterns, resolver) = patterns
        // Headers are passed to the schema as pretty-printed JSON.
        val ralraroMessage = RawKafkaMessage(message.value, message.headersToPrettyJson())

        val parsedMessage: ParsedMessage
        try {
            parsedMessage = actualPatterns.parseMessage(ralraroMessage, resolver)
        } catch(e: Throwable) {
            logMock("Error parsing message: $message")
            logMock(exceptionCauseMessage(e))
            invalidMessages.add(KafkaMessageError(message, exceptionCauseMessage(e)))
            return
        }

        // breadCrumb adds the topic to the failure path so the report shows where the mismatch
        // happened.
        val result = actualPatterns.matchMessage(parsedMessage, resolver).breadCrumb(message.topic)

        if(result is Result.Failure) {
            logMock("Error validating message: $message")
            logMock(result.reportString())

            invalidMessages.add(KafkaMessageError(message, result.reportString()))

            return
        }

        validMessages.add(message)
        countMessage(message.topic)
    }

    @Synchronized
    private fun countMessage(topic: String) {
        // An absent topic starts at 0, so its first message sets the count to 1.
        messageCounts[topic] = (messageCounts[topic] ?: 0) + 1
    }

    fun deleteContractDataDir() {
        val file = File(logDir)
        // Removes the whole log directory and its contents.
        if (file.exists()) file.deleteRecursively()
    }

    override fun stop(strict: Boolean, timeoutMs: Int): VerificationResult {
        // In strict mode it first waits until the total received count across all topics reaches
        // the sum of expected counts; expectations of 2 and 3 wait for 5 messages or the timeout.
        val result = if (strict) {
            awaitMessageCount(expectations.sumOf { it.count }, timeoutMs)
            verifyExpectations()
        } else VerificationResult(false, listOf("Verification not performed"))
        // Teardown goes subscriber, admin server, broker and then ZooKeeper; errors on ZooKeeper
        // close are swallowed.
        interruptSubscriber()
        stopAdminServer()
        kafkaServer?.shutdown()
        kafkaServer?.awaitShutdown()
        runCatching { zooKeeperServer?.close() }
        return VerificationResult(result.success, collectErrors(result))
    }

    /**
     * A licence error is listed before the verification errors but does not change the success
     * flag.
     */
    private fun collectErrors(result: VerificationResult) = buildList {
        runCatching { setupLicense() }.onFailure { add(it.message ?: "Error checking message limit") }
        addAll(result.errors)
    }

    fun interruptSubscriber() {
        // The interrupt makes the consumer's poll throw, which ends the subscriber loop.
        subscriberThread?.interrupt()
    }

    @Synchronized
    fun printReport() {
        logMock("Valid Messages")
        for(message in validMessages) {
            logMock(message)
        }
        logMock()
        logMock("Invalid Messages")
        for(message in invalidMessages) {
            logMock(message)
        }
    }

    @Synchronized
    fun clearState() {
        receivedMessages?.clear()
        validMessages.clear()
        invalidMessages.clear()
        expectations.clear()
        messageCounts.clear()
        unknownTopics.clear()
    }

    /**
     * Waits until the overall received message count reaches expectedCount or the timeout runs out.
     */
    fun awaitMessageCount(expectedCount: Int = 1, timeoutMs: Int = 10000) {
        var waitedMs = 0
        while (getReceivedMessages().size < expectedCount && waitedMs < timeoutMs) {
            Thread.sleep(100)
            waitedMs += 100
        }
    }

    /**
     * Waits until enough messages matching the topic and headers are received or the timeout runs out.
     */
    fun awaitMessages(
        topic: String,
        expectedCount: Int = 1,
        timeoutMs: Int = 10000,
        headers: Map<String, String> = emptyMap()
    ) {
        // Only specified topics are accepted, even when unknown topics are being consumed.
        if (specTopics.none { it.keys.contains(topic) }) {
            throw ContractException("Cannot wait for messages on topic: $topic as it is not defined in any specification")
        }

        var waitedMs = 0
        // Returns without error when the timeout runs out, so callers must check the messages
        // themselves.
        while (true) {
            val matchingMessages = getReceivedMessages().filter { it.topic == topic && headersMatch(it, headers) }
            if (matchingMessages.size >= expectedCount || waitedMs >= timeoutMs) {
                return
            }
            Thread.sleep(100)
            waitedMs += 100
        }
    }

    override fun setExpectations(expectations: List<Expectation>) {
        val allTopics = specTopics.flatMap { it.keys }
        val missingTopics = expectations.map { it.topic }.filter { !allTopics.contains(it) }
        // Every expectation topic is checked before anything is replaced, so on failure the
        // previous expectations stay.
        if (missingTopics.isNotEmpty()) {
            throw ContractException("The following topics (${missingTopics.joinToString { "'$it'" }}) were not found in any specification")
        }
        this.expectations = expectations.toMutableList()
    }

    @Synchronized
    override fun verifyExpectations(strict: Boolean): VerificationResult {
        // Runs under the instance lock, so the subscriber cannot change the lists during
        // verification.
        return ExpectationVerifier(expectations, validMessages, messageCounts, invalidMessages, getAllTopics(), strict).verify()
    }

    /**
     * Matches KafkaMessage against expected stubs in messages posted so far
     */
    fun hasMatchingReceived(message: KafkaMessage): Boolean {
        val topic = message.topic

        // Only the publish schema is looked up here, unlike validateAndStore; a topic without one
        // throws ContractException.
        val (patterns, resolver) =  specifications.mapNotNull {
            it.findPatternFor(topic, "publish")
        }.firstOrNull() ?: throw ContractException("Could not find topic $topic")

        // Only the value is compared; headers of both messages are ignored.
        val parsedMessage = patterns.parseMessage(RawKafkaMessage(message.value), resolver)

        logMock("Message received for verification with topic: ${message.topic}, key: ${message.key}, value:${message.value}")
        // Each valid message on the topic is parsed to types and matched against the given
        // message; the first Success returns true.
        return getValidMessages().filter { it.topic == topic }.any { receivedMessage ->
            val receivedMessageParsed = patterns.parseToTypes(RawKafkaMessage(receivedMessage.value), resolver)
            receivedMessageParsed.matchMessage(parsedMessage, resolver) is Result.Success
        }
    }

    /**
     * Reads the licence from the environment config and records one use of the Kafka product on
     * each call.
     */
    private fun setupLicense() = LicenseData.setup(EnvironmentConfig.license()).utilize(LicensedProduct.KAFKA)

    private fun runSubscriber(useAllTopics: Boolean, config: KafkaConfig?, seekToBeginning: Boolean) {
        // kafkaServer is null when no embedded broker was started by this instance, so topics are
        // created here; a failure is only printed and the subscriber carries on.
        if (kafkaServer == null) {
            logMock("Creating topics")
            try {
                createTopics()
            } catch (e: Exception) {
                logMock("Failed to create topics")
                e.printStackTrace()
            }
        }
        val admin = KafkaAdmin(host, port)
        val specTopicNames = specTopics.map { it.keys }.flatten()

        val topics = when {
            // With all topics enabled, the broker's topic list is used, falling back to the spec
            // topics when it is empty.
            useAllTopics -> admin.listTopics().takeIf { it.isNotEmpty() }?.also {
                logMock("Got list of all Kafka topics (${it.joinToString(", ")})")
            } ?: specTopicNames.also {
                logMock("Couldn't find any topics, using topics provided to Kafka (${specTopicNames.joinToString(", ")})")
            }
            else -> specTopicNames
        }

        val properties = mapOf(
            ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG to StringDeserializer::class.qualifiedName!!,
            ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG to StringDeserializer::class.qualifiedName!!,
            CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG to "$host:$port",
            ConsumerConfig.GROUP_ID_CONFIG to "subscriber-test-group",
            ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG to "true"
        )

        // config must be non-null. The consumer settings are added last, so on a key clash they
        // override the broker's properties.
        val mockConfig = config!!.props().map { it.key.toString() to it.value }.toMap() + properties
        logMock("Starting consumer using the following config:")
        logMock(mockConfig)
        logMock()

        logMock("Setting up listeners")


        logMock("Listening on topics: (${topics.joinToString(", ")})")

        val consumer = KafkaConsumer<String, String>(mockConfig)

        // The zero-length poll runs before seeking, and every assigned partition is rewound when
        // seekToBeginning is set.
        consumer.assign(topics.map { topic -> TopicPartition(topic, 0) })
        consumer.poll(Duration.ofMillis(0))

        if (seekToBeginning) {
            consumer.assignment().forEach { consumer.seekToBeginning(listOf(it)) }
        }

        // Set before the loop starts, so awaitReady returns once partitions are assigned.
        subscribed = true

        try {
            // The loop gets the spec topic names rather than topics, so later reassignments cover
            // spec topics plus unknown ones; use closes the consumer when the loop exits by
            // exception.
            consumer.use { consumeLoop(admin, specTopicNames, consumer, seekToBeginning, useAllTopics) }
        } catch (e: InterruptedException) {
            logMock("Subscriber thread shutdown")
        } catch (e: InterruptException) {
            logMock("Subscriber thread shutdown")
        }
    }

}
