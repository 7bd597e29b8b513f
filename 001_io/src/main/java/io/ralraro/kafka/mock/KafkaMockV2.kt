/*
 * Runs a mock Kafka setup driven by AsyncAPI specifications. It can start a local ZooKeeper, a
 * Kafka broker and an API server, publish messages that first pass the spec's publish schema, and
 * consume topics on a background thread. Consumed messages flow from pollMessages through
 * handleRecord and handleKafkaMessage into validateMessageSchemaAndStoreIfValid, which puts each
 * one in the valid store or the error list and counts it per topic. Expectations set with
 * setExpectations are later checked against that shared state, either directly or from stop(). A
 * message counter shared by publishing and consuming throws once its fixed limit is reached.
 */
package io.ralraro.kafka.mock

import io.ralraro.async.client.KafkaClient
import io.ralraro.async.executor.QuoteString
import io.ralraro.async.mock.ErrorMismatchHandler
import io.ralraro.async.mock.KafkaMock
import io.ralraro.async.utils.consoleLogWithMockTag
import io.ralraro.async.utils.getOverlayContent
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.configFileName
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.utilities.ContractSource
import io.ralraro.core.utilities.ContractSourceEntry
import io.ralraro.core.utilities.ContractsSelectorPredicate
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.kafka.async.scenarios.contracts.StubContracts
import io.ralraro.kafka.message.KafkaMessage
import io.ralraro.kafka.message.KafkaMessageError
import io.ralraro.kafka.mock.api.ApiServer
import io.ralraro.kafka.mock.model.Expectation
import io.ralraro.kafka.mock.model.MessageData
import io.ralraro.kafka.mock.model.VerificationResult
import io.ralraro.kafka.mock.patterns.ChannelPattern
import io.ralraro.kafka.mock.patterns.MessagePattern
import io.ralraro.kafka.mock.spec.AsyncApiSpecification
import java.io.File
import java.time.Duration
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList
import kafka.server.KafkaConfig
import kafka.server.KafkaServer
import org.apache.curator.test.TestingServer
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.errors.InterruptException
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.kafka.common.utils.Time
import scala.Option

/**
 * Topic lookups scan the features in list order and take the first match, so a topic defined in
 * several specifications uses the earliest one. State written by the subscriber thread lives in
 * copy-on-write lists or behind synchronized methods.
 */
class KafkaMockV2(
    private val asyncFeatures: List<AsyncFeature>,
    private val kafkaHost: String = "localhost",
    private val kafkaPort: Int = 9092,
    private val kafkaLogDir: String = "./kafka-logs"
) : KafkaMock {
    /**
     * One map per feature, keyed by topic name. Most topic lists in the class flatten these keys,
     * so a topic found in several features appears more than once.
     */
    private val topicPatternsByTopic: List<Map<String, ChannelPattern>> = asyncFeatures.map { it.channelPatterns }

    private val zooKeeperPort: Int = findRandomFreePort("ZooKeeper")
    private var zooKeeperServer: TestingServer? = null
    private var kafkaServer: KafkaServer? = null
    private var apiServer: ApiServer? = null
    /**
     * Written by the subscriber thread once partitions are assigned, and read by
     * waitForAllTopicsToBeCreated on another thread, hence volatile.
     */
    @Volatile
    private var subscriberReady: Boolean = false

    /**
     * Ten with the current trialMessageLimit. A negative value would switch off the check in
     * checkTrialLimit.
     */
    private var messageLimit: Int = trialMessageLimit()
    private var messageCount: Int = 0

    private val zookeeperConnect: String = "127.0.0.1:$zooKeeperPort"

    private var subscriberThread: Thread? = null
    /**
     * Null until subscribe runs, and each subscribe call replaces it with a fresh list, dropping
     * earlier history. Holds every consumed message, whether valid, invalid or on an unknown
     * topic.
     */
    private var messageHistory: MutableList<KafkaMessage>? = null
    private val validMessageStore: MutableList<KafkaMessage> = CopyOnWriteArrayList()
    private val validationErrors: MutableList<KafkaMessageError> = CopyOnWriteArrayList()
    private var expectations: MutableList<Expectation> = mutableListOf()
    /**
     * Counts valid messages on spec topics and every message on unknown topics. It is only touched
     * through synchronized methods.
     */
    private val topicMessageCounts: MutableMap<String, Int> = mutableMapOf()

    /**
     * Topics seen on the broker but absent from every specification. The polling loop adds them so
     * each is reported and assigned once.
     */
    private val unknownTopics: MutableList<String> = CopyOnWriteArrayList()

    /**
     * Returns the backing store itself rather than a copy, so callers see messages added later.
     * Iterating a copy-on-write list works on a snapshot.
     */
    val validMessages: List<KafkaMessage>
        get() = validMessageStore

    val invalidMessages: List<KafkaMessageError>
        get() = validationErrors

    /**
     * Computed once at construction from the flattened per-feature topic keys.
     */
    val topicsInSpecs = topicPatternsByTopic.flatMap { it.keys }

    companion object {
        @JvmStatic
        fun fromAsyncAPIFiles(
            filePaths: List<String>,
            kafkaHost: String = "localhost",
            kafkaPort: Int = 9092,
            kafkaLogDir: String = "./kafka-logs",
            parameters: List<Map<String, String>> = listOf()
        ): KafkaMockV2 {
            // A file whose specification throws ContractException is logged and skipped, so one
            // bad file does not stop the others. Other exceptions propagate.
            val specifications = filePaths.mapNotNull {
                try {
                    AsyncApiSpecification(it, getOverlayContent(File(it)))
                } catch (e: ContractException) {
                    consoleLogWithMockTag(e.errorMessage)
                    null
                }
            }

            val features = specifications.map { it.toAsyncFeature() }

            // Each feature may expand into several through parameterizeChannelPatterns, hence
            // flatMap.
            val parameterizedFeatures = features.flatMap { feature ->
                feature.parameterizeChannelPatterns(parameters)
            }

            return KafkaMockV2(parameterizedFeatures, kafkaHost, kafkaPort, kafkaLogDir)
        }

        @JvmStatic
        @Deprecated("Use connectWithBroker() or startInMemoryBroker() instead")
        fun create(
            kafkaHost: String = "localhost",
            kafkaPort: Int = 9092,
            kafkaLogDir: String = "./kafka-logs",
            parameters: List<Map<String, String>> = listOf()
        ) = create(kafkaHost, kafkaPort, kafkaLogDir, parameters, StubContracts)

        /**
         * Works against an existing broker, so no local ZooKeeper or Kafka is started. Optional
         * topic deletion runs before subscribing, and the subscriber neither reads from the
         * beginning nor watches unknown topics.
         */
        @JvmStatic
        fun connectWithBroker(
            kafkaHost: String = "localhost",
            kafkaPort: Int = 9092,
            kafkaLogDir: String = "./kafka-logs",
            parameters: List<Map<String, String>> = listOf(),
            deleteChannelsInSpecsBeforeSubscribing: Boolean = false,
            selector: (ContractSource) -> List<ContractSourceEntry>
        ) = create(kafkaHost, kafkaPort, kafkaLogDir, parameters, selector).also { kafkaMock ->
            if (deleteChannelsInSpecsBeforeSubscribing) {
                kafkaMock.deleteAllTopicsInSpec()
            }

            kafkaMock.subscribe(false, false)
        }

        /**
         * Keeps only stub contract entries ending in .yaml or .json, then starts the new mock
         * through start().
         */
        @JvmStatic
        fun startInMemoryBroker(
            kafkaHost: String = "localhost",
            kafkaPort: Int = 9092,
            kafkaLogDir: String = "./kafka-logs",
            parameters: List<Map<String, String>> = listOf()
        ) = create(kafkaHost, kafkaPort, kafkaLogDir, parameters, { source -> source.stubContracts.filter { isContractFile(it.path) } }).also {
            it.start()
        }

        private fun isContractFile(path: String): Boolean {
            return path.endsWith(".yaml") || path.endsWith(".json")
        }

        /**
         * Collects contract paths from the configuration file through contractFilePathsFrom,
         * filtered by the selector wrapped in ContractsSelectorFunction, and builds the mock from
         * those files.
         */
        @JvmStatic
        fun create(
            kafkaHost: String = "localhost",
            kafkaPort: Int = 9092,
            kafkaLogDir: String = "./kafka-logs",
            parameters: List<Map<String, String>> = listOf(),
            selector: (ContractSource) -> List<ContractSourceEntry>
        ): KafkaMockV2 {
            logger.debug("No contractPaths specified. Using configuration file named ralraro.json")

            val contracts = contractFilePathsFrom(
                configFileName,
                ".ralraro",
                ContractsSelectorFunction(selector)
            ).map { it.path }

            return fromAsyncAPIFiles(
                contracts,
                kafkaHost,
                kafkaPort,
                kafkaLogDir,
                parameters
            )
        }
    }

    /**
     * Default handler for the two-argument trigger. Each reported line goes straight to the tagged
     * console log.
     */
    class ErrorMismatchPrinter : ErrorMismatchHandler {
        override fun reportError(message: String) {
            consoleLogWithMockTag(message)
        }
    }

    override fun start(apiServerPort: Int) {
        start(true, apiServerPort)
    }

    /**
     * The order matters. The log directory is wiped before the broker reuses it. ZooKeeper must be
     * up before Kafka because the broker's zookeeper.connect points at it. Topics can only be
     * created once the broker is running.
     */
    override fun start(subscribe: Boolean, apiServerPort: Int) {
        cleanupLogDir()

        startApiServer(apiServerPort)
        startZooKeeper()
        startKafkaServer()
        createTopics()

        if (subscribe) {
            subscribe()
        }
    }

    override fun trigger(
        topic: String,
        messages: List<String>
    ): TriggerResult {
        return trigger(topic, messages, ErrorMismatchPrinter())
    }

    /**
     * Every message is validated before any is published, so failures are reported first and only
     * matching messages are sent. The first feature that defines the topic supplies the channel
     * pattern and resolver. A missing topic or a missing publish operation throws
     * ContractException before anything is sent.
     */
    override fun trigger(
        topic: String,
        messages: List<String>,
        errorMismatchHandler: ErrorMismatchHandler
    ): TriggerResult {
        val client = KafkaClient(kafkaHost, kafkaPort)

        val (channelPattern, resolver) = (asyncFeatures.mapNotNull {
            it.findChannelPatternAndResolver(topic)
        }.firstOrNull() ?: throw ContractException("Cannot publish message on topic: $topic as it is not defined in any specification"))

        val operationPattern =
            channelPattern.operationPatterns["publish"] ?: throw ContractException("publish operation not defined on $topic")
        val messagePattern = operationPattern.messagePattern

        consoleLogWithMockTag("Publishing messages on topic: $topic")

        val results = messages
            .map { message -> parseMessageData(message) }
            .map { messageData ->
                Pair(
                    validateMessage(
                        messageData,
                        messagePattern,
                        resolver
                    ),
                    messageData
                )
            }

        results.filterNot { it.first.isSuccess() }
            .forEach {
                errorMismatchHandler.reportError("The following message was not published as it does not match the publish message schema for $topic:")
                val messageData = it.second
                errorMismatchHandler.reportError(messageData.rawMessage.orEmpty())
            }

        results.filter { it.first.isSuccess() }
            .map { it.second }
            .forEach {
                // Messages without headers get an empty JSON object. Every header value is turned
                // into its string literal for the client.
                val headerString = it.headers.ifEmpty { "{}" }
                val headers = parsedJSONObject(headerString).jsonObject.mapValues { it.value.toStringLiteral() }
                // If the limit is hit here, the exception leaves the loop. Messages earlier in the
                // list stay published and later ones are not sent.
                checkTrialLimit()
                client.publishMessage(topic, it.payload, headers)
            }

        // Holds every message with its validation result, including the rejected ones.
        return TriggerResult(results)
    }

    /**
     * Expects a JSON object with a payload key and an optional headers key. Missing headers become
     * an empty string, which trigger later replaces with an empty object. A missing payload
     * becomes the text "null", because toString is called on a null value.
     */
    private fun parseMessageData(message: String): MessageData {
        val messageJson = parsedJSONObject(message)
        val payload = messageJson.jsonObject["payload"].toString()
        val headers = messageJson.jsonObject["headers"]?.toString() ?: ""
        return MessageData(payload, headers, message)
    }

    /**
     * Exceptions from parse or matches are turned into a Failure carrying the cause message, so
     * one malformed message does not abort the whole batch in trigger.
     */
    private fun validateMessage(
        messageData: MessageData,
        messagePattern: MessagePattern,
        resolver: Resolver
    ): Result {
        return try {
            val result = messagePattern.matches(messagePattern.parse(messageData, resolver), resolver)
            if (result is Result.Failure) {
                consoleLogWithMockTag("Error validating message: $messageData")
                consoleLogWithMockTag(result.reportString())
            }
            result
        } catch (e: Throwable) {
            consoleLogWithMockTag("Error parsing message: $messageData")
            consoleLogWithMockTag(exceptionCauseMessage(e))
            Result.Failure(exceptionCauseMessage(e))
        }
    }

    /**
     * Groups topics by the text before the last dot, then pairs a topic ending in commandRequest
     * with one ending in commandReply from the same group. For example, orders.commandRequest and
     * orders.commandReply give the entry orders.commandRequest to orders.commandReply. A group
     * missing either side is dropped, and only the first match of each kind in a group is used.
     */
    fun topicsAsRequestReplyPairs(): Map<String, String> {
        val topics = topicPatternsByTopic.flatMap { it.keys }
        val topicsByService: MutableMap<String, MutableList<String>> = mutableMapOf()
        topics.forEach {
            val service = it.substringBeforeLast(".")
            topicsByService.getOrPut(service) { mutableListOf() }.add(it)
        }

        return topicsByService.mapNotNull { (_, topicList) ->
            val requestTopic = topicList.find { it.endsWith("commandRequest") }
            val replyTopic = topicList.find { it.endsWith("commandReply") }
            if (requestTopic != null && replyTopic != null) {
                Pair(requestTopic, replyTopic)
            } else {
                null
            }
        }.toMap()
    }

    /**
     * Issues one delete call per spec topic, each with the given timeout, rather than a single
     * batch.
     */
    override fun deleteAllTopicsInSpec(timeout: Long) {
        val client = KafkaClient(kafkaHost, kafkaPort)
        topicPatternsByTopic.flatMap { it.keys }.forEach {
            client.deleteTopics(listOf(it), timeout)
        }
    }

    fun deleteTopic(topic: String, timeout: Long = 10) {
        val client = KafkaClient(kafkaHost, kafkaPort)
        client.deleteTopics(listOf(topic), timeout)
    }

    /**
     * Creates every topic of every feature on the configured broker. The subscriber also calls it
     * when no local broker was started.
     */
    fun createTopics() {
        val client = KafkaClient(kafkaHost, kafkaPort)
        topicPatternsByTopic.forEach {
            it.keys.forEach { topic ->
                consoleLogWithMockTag("Creating topic $topic")
                client.createTopic(topic)
            }
        }
    }

    fun getZookeeperConnectConfigValue(): String {
        return zookeeperConnect
    }

    fun startApiServer(apiServerPort: Int) {
        apiServer = ApiServer(this, apiServerPort)
        apiServer!!.start()
    }

    private fun stopApiServer() {
        apiServer?.stop()
    }

    /**
     * Uses the properties from buildKafkaProperties, so the broker listens on the ports set there
     * and stores its data in kafkaLogDir.
     */
    private fun startKafkaServer() {
        kafkaServer = KafkaServer(getKafkaConfigInstance(), Time.SYSTEM, Option.empty(), false).apply {
            consoleLogWithMockTag("Starting Ralraro's instance of Kafka")
            startup()
        }

        consoleLogWithMockTag("Kafka started on $kafkaHost:$kafkaPort")
    }

    fun getKafkaConfigInstance(): KafkaConfig {
        return KafkaConfig(buildKafkaProperties())
    }

    /**
     * Configures a single broker with two plaintext listeners. INTERNAL runs on kafkaPort and is
     * advertised as kafkaHost. EXTERNAL uses a host and port taken from the environment, with
     * fallbacks. Both bind all interfaces, and broker-to-broker traffic uses INTERNAL.
     */
    private fun buildKafkaProperties(): Properties {
        val props = Properties()
        props.setProperty("broker.id", "0")

        val host = System.getenv("RALRARO_KAFKA_HOST") ?: "ralraro-kafka"
        val port = System.getenv("RALRARO_KAFKA_PORT") ?: "9093"
        props.setProperty(
            "listeners",
            "INTERNAL://0.0.0.0:$kafkaPort,EXTERNAL://0.0.0.0:$port"
        )

        props.setProperty(
            "advertised.listeners",
            "INTERNAL://$kafkaHost:$kafkaPort,EXTERNAL://$host:$port"
        )

        props.setProperty(
            "listener.security.protocol.map",
            "INTERNAL:PLAINTEXT,EXTERNAL:PLAINTEXT"
        )

        props["inter.broker.listener.name"] = "INTERNAL"

        props.setProperty("log.dirs", kafkaLogDir)
        props.setProperty("zookeeper.connect", zookeeperConnect)
        // A single broker cannot meet Kafka's default offsets topic replication factor of three,
        // so it is lowered to one.
        props.setProperty("offsets.topic.replication.factor", "1")
        return props
    }

    fun startZooKeeper(): TestingServer {
        zooKeeperServer = TestingServer(zooKeeperPort).apply {
            consoleLogWithMockTag("Starting Ralraro's instance of Zookeeper")
            start()
        }
        return zooKeeperServer!!
    }

    override fun subscribe(readTopicsFromBeginning: Boolean, monitorUnknownTopics: Boolean): KafkaSubscriber {
        return subscribe(getKafkaConfigInstance(), readTopicsFromBeginning, monitorUnknownTopics)
    }

    fun getMessageHistory(): List<KafkaMessage> {
        return messageHistory ?: listOf()
    }

    /**
     * Starts the consumer on its own thread and returns at once. Callers that need the partitions
     * assigned should wait with waitForAllTopicsToBeCreated. The thread is kept so
     * shutdownSubscriber can interrupt it.
     */
    override fun subscribe(kafkaConfig: KafkaConfig?, readTopicsFromBeginning: Boolean, monitorUnknownTopics: Boolean): KafkaSubscriber {
        messageHistory = CopyOnWriteArrayList()

        val subscriberThread = Thread { startSubscriber(this@KafkaMockV2, monitorUnknownTopics, kafkaConfig, readTopicsFromBeginning) }
        subscriberThread.start()

        this@KafkaMockV2.subscriberThread = subscriberThread

        return KafkaSubscriber(subscriberThread)
    }

    private fun startSubscriber(
        kafkaMockInstance: KafkaMockV2,
        monitorUnknownTopics: Boolean,
        kafkaConfig: KafkaConfig?,
        readTopicsFromBeginning: Boolean
    ) {
        // A null broker means no local Kafka was started, so topics are created on the external
        // broker. A failure there is only logged, and consuming still starts.
        if (kafkaMockInstance.kafkaServer == null) {
            consoleLogWithMockTag("Creating topics")
            try {
                kafkaMockInstance.createTopics()
            } catch (e: Exception) {
                consoleLogWithMockTag("Failed to create topics")
                e.printStackTrace()
            }
        }

        val client = KafkaClient(kafkaMockInstance.kafkaHost, kafkaMockInstance.kafkaPort)
        val specTopics =
            kafkaMockInstance.topicPatternsByTopic.flatMap { it.keys }

        // When unknown topics are monitored, every topic on the broker is consumed. If the broker
        // lists none, the spec topics are used instead.
        val originalOrAllTopics = when {
            monitorUnknownTopics -> {
                val allTopics = client.listTopics()
                if (allTopics.isNotEmpty()) {
                    consoleLogWithMockTag("Got list of all Kafka topics (${allTopics.joinToString(", ")})")
                    allTopics
                } else {
                    consoleLogWithMockTag("Couldn't find any topics, using topics provided to Kafka ${specTopics.joinToString(", ")}()")
                    specTopics
                }
            }
            else -> specTopics
        }

        val kafkaConsumerMap = mapOf(
            "key.deserializer" to StringDeserializer::class.qualifiedName!!,
            "value.deserializer" to StringDeserializer::class.qualifiedName!!,
            "bootstrap.servers" to "${kafkaMockInstance.kafkaHost}:${kafkaMockInstance.kafkaPort}",
            "group.id" to "subscriber-test-group",
            "enable.auto.commit" to "true"
        )

        // Starts from the broker properties and adds the consumer settings. On a duplicate key the
        // consumer settings win, because the right side of a map plus takes precedence.
        val kafkaConsumerConfig =
            kafkaConfig!!.props().entries.associateBy({ it.key.toString() }, { it.value }) + kafkaConsumerMap

        consoleLogWithMockTag("Starting consumer using the following config:")
        consoleLogWithMockTag(kafkaConsumerConfig)
        consoleLogWithMockTag()

        consoleLogWithMockTag("Setting up listeners")
        consoleLogWithMockTag("Listening on topics: (${originalOrAllTopics.joinToString(", ")})")

        val kafkaConsumerInstance = KafkaConsumer<String, String>(kafkaConsumerConfig)

        // Only partition 0 of each topic is assigned, so messages on other partitions are not
        // read. With auto commit under a fixed group id, reading resumes from the group's
        // committed offset unless the seek below is applied.
        kafkaConsumerInstance.assign(originalOrAllTopics.map { TopicPartition(it, 0) })
        kafkaConsumerInstance.poll(Duration.ofMillis(0))

        if (readTopicsFromBeginning) {
            kafkaConsumerInstance.assignment().forEach {
                kafkaConsumerInstance.seekToBeginning(listOf(it))
            }
        }

        // Set only after partitions are assigned and any seek is applied.
        kafkaMockInstance.subscriberReady = true

        // The polling loop never returns normally. An interrupt from shutdownSubscriber surfaces
        // as one of the two exceptions caught below. Any other exception, such as the message
        // limit one, ends the thread without being caught here, though the consumer is still
        // closed.
        try {
            kafkaMockInstance.pollMessages(
                client,
                specTopics,
                kafkaConsumerInstance,
                readTopicsFromBeginning,
                monitorUnknownTopics
            )
        } catch (e: InterruptedException) {
            consoleLogWithMockTag("Subscriber thread shutdown")
        } catch (e: InterruptException) {
            consoleLogWithMockTag("Subscriber thread shutdown")
        } finally {
            Thread.interrupted() // close() would fail on the interrupt of shutdownSubscriber()
            kafkaConsumerInstance.close()
        }
    }

    /**
     * Applies the shared message limit before each consumed record. Once the limit is reached, the
     * exception ends the polling loop.
     */
    private fun handleRecord(
        kafkaMockInstance: KafkaMockV2,
        it: ConsumerRecord<String, String>
    ) {
        kafkaMockInstance.checkTrialLimit()

        val kafkaMessage = KafkaMessage(it)
        kafkaMockInstance.handleKafkaMessage(kafkaMessage)
    }

    /**
     * Repeats forever. When monitoring, it lists the broker topics on every pass, then polls for
     * up to 100 ms and hands each record to handleRecord on the subscriber thread.
     */
    private fun pollMessages(
        client: KafkaClient,
        originalTopics: List<String>,
        kafkaConsumerInstance: KafkaConsumer<String, String>,
        readTopicsFromBeginning: Boolean,
        monitorUnknownTopics: Boolean
    ) {
        while (true) {
            if (monitorUnknownTopics) {
                val topics = client.listTopics()
                // Subtracting topics already recorded stops each unknown topic from being reported
                // and reassigned more than once.
                val currentUnknownTopics =
                    identifyUnrecognizedTopics(topics, topicPatternsByTopic) - unknownTopics.toSet()

                if (currentUnknownTopics.isNotEmpty()) {
                    consoleLogWithMockTag("Found unknown topics: (${currentUnknownTopics.joinToString(", ")}), which are not present in any specification")
                    assignPartitions(originalTopics, currentUnknownTopics, kafkaConsumerInstance, readTopicsFromBeginning)
                    unknownTopics.addAll(currentUnknownTopics)
                    consoleLogWithMockTag(unknownTopics)
                }
            }

            val records = kafkaConsumerInstance.poll(Duration.ofMillis(100))

            records.forEach { record ->
                handleRecord(this, record)
            }
        }
    }

    /**
     * assign replaces the whole assignment, so the spec topics and the earlier unknown topics must
     * be passed again with the new ones. Only the newly found partitions are moved to the
     * beginning, and positions on the others stay as they were.
     */
    private fun assignPartitions(
        originalTopics: List<String>,
        currentUnknownTopics: Set<String>,
        kafkaConsumerInstance: KafkaConsumer<String, String>,
        readTopicsFromBeginning: Boolean
    ) {
        val subscribedPartitions =
            originalTopics.map { TopicPartition(it, 0) }
        val unknownPartitions =
            currentUnknownTopics.map { TopicPartition(it, 0) }
        val previouslyUnknownPartitions =
            unknownTopics.map { TopicPartition(it, 0) }

        kafkaConsumerInstance.assign(subscribedPartitions + unknownPartitions + previouslyUnknownPartitions)
        kafkaConsumerInstance.poll(Duration.ofMillis(0))

        if (readTopicsFromBeginning) {
            unknownPartitions.forEach {
                kafkaConsumerInstance.seekToBeginning(listOf(it))
            }
        }

    }

    /**
     * Messages on unknown topics are only counted and logged, while all others go through schema
     * validation. Every message is then appended to the history that awaitMessages reads, if
     * subscribe has created it.
     */
    fun handleKafkaMessage(message: KafkaMessage) {
        if (unknownTopics.any { it == message.topic }) {
            incrementTopicCount(message.topic)
            consoleLogWithMockTag(
                "Ralraro received a message on an unknown topic: '${message.topic}' with Key = ${message.key}, Value = ${message.value}, Headers = ${
                    message.headersToJson()
                }"
            )
        } else {
            consoleLogWithMockTag("Ralraro received a message on topic: '${message.topic}' with Key = ${message.key}, Value = ${message.value}, Headers = ${
                message.headersToJson()
            }")
            validateMessageSchemaAndStoreIfValid(message)
        }

        messageHistory?.add(message)
    }

    /**
     * Sleeps in 500 ms steps with no timeout, so it blocks indefinitely if the subscriber never
     * gets its partitions assigned.
     */
    fun waitForAllTopicsToBeCreated() {
        while (!subscriberReady)
            Thread.sleep(500)
    }

    /**
     * Looks in every feature for a publish message pattern first, and only then for a subscribe
     * one. A topic with neither is logged and ignored: it is not stored, not counted and not
     * recorded as an error.
     */
    fun validateMessageSchemaAndStoreIfValid(message: KafkaMessage) {
        val patternAndResolver = asyncFeatures.mapNotNull {
            it.findMessagePatternAndResolver(message.topic, "publish")
        }.firstOrNull() ?: asyncFeatures.mapNotNull {
            it.findMessagePatternAndResolver(message.topic, "subscribe")
        }.firstOrNull()

        if (patternAndResolver == null) {
            consoleLogWithMockTag("Could not find a message schema for topic ${message.topic}")
            return
        }

        val (pattern, resolver) = patternAndResolver

        val messageData = MessageData(message.value, message.headersToPrettyJson())

        val parsedMessageValue = try {
            pattern.parse(messageData, resolver)
        } catch (e: Throwable) {
            consoleLogWithMockTag("Error parsing message: $message")
            consoleLogWithMockTag(exceptionCauseMessage(e))

            validationErrors.add(KafkaMessageError(message, exceptionCauseMessage(e)))
            return
        }
        // Tagging the result with the topic puts the topic name into the failure report.
        val result = pattern.matches(parsedMessageValue, resolver).breadCrumb(message.topic)

        if (result is Result.Failure) {
            consoleLogWithMockTag("Error validating message: $message")
            consoleLogWithMockTag(result.reportString())

            validationErrors.add(KafkaMessageError(message, result.reportString()))
        } else {
            validMessageStore.add(message)
            incrementTopicCount(message.topic)
        }
    }

    /**
     * Synchronized with clearState and verifyExpectations, so counts are not cleared or read
     * partway through an update from the subscriber thread.
     */
    @Synchronized
    private fun incrementTopicCount(topic: String) {
        topicMessageCounts[topic] = (topicMessageCounts[topic] ?: 0) + 1
    }

    /**
     * Removes the whole log directory, so data from an earlier broker run is not reloaded.
     */
    fun cleanupLogDir() {
        val logDir = File(kafkaLogDir)
        if (logDir.exists()) {
            logDir.deleteRecursively()
        }
    }

    /**
     * With verify on, it waits until the history holds as many messages as all expectations add up
     * to, or until the timeout passes, and then checks. For example, expectations of 2 and 3
     * messages wait for 5 messages on any topics. Shutdown then stops the subscriber, API server,
     * Kafka and ZooKeeper in that order, and errors from closing ZooKeeper are ignored.
     */
    override fun stop(verify: Boolean, verifyTimeoutInMilliSeconds: Int): VerificationResult {
        var result = if (verify) {
            val totalExpectedMessages = expectations.sumOf { e -> e.count }
            awaitMessages(totalExpectedMessages, verifyTimeoutInMilliSeconds)
            verifyExpectations()
        } else {
            VerificationResult(false, listOf("Verification not performed"))
        }

        // Only interrupts the subscriber thread; it does not wait for the thread to finish.
        shutdownSubscriber()
        stopApiServer()

        kafkaServer?.shutdown()
        kafkaServer?.awaitShutdown()

        try {
            zooKeeperServer?.close()
        } catch (e: Throwable) {
        }

        result = VerificationResult(result.success, collectVerificationErrors(result))
        return result
    }

    /**
     * The limit warning, if any, goes first in the list, ahead of the verification errors. Probing
     * the limit through checkTrialLimit also adds one to the count when the limit has not been
     * reached.
     */
    private fun collectVerificationErrors(result: VerificationResult): MutableList<String> {
        val errors = mutableListOf<String>()

        try {
            checkTrialLimit()
        } catch (t: Throwable) {
            errors.add(trialLimitWarning())
        }

        errors.addAll(result.errors)
        return errors
    }

    fun shutdownSubscriber() {
        this.subscriberThread?.interrupt()
    }

    fun printState() {
        consoleLogWithMockTag("Valid Messages")
        this.validMessages.forEach {
            consoleLogWithMockTag(it)
        }
        consoleLogWithMockTag()

        consoleLogWithMockTag("Invalid Messages")
        this.invalidMessages.forEach {
            consoleLogWithMockTag(it)
        }
    }

    /**
     * The message counter and the ready flag are not reset.
     */
    @Synchronized
    fun clearState() {
        messageHistory?.clear()
        validMessageStore.clear()
        validationErrors.clear()
        expectations.clear()
        topicMessageCounts.clear()
        unknownTopics.clear()
    }

    /**
     * Counts every message in the history regardless of topic or validity, checking every 100 ms.
     * For example, a timeout of 10_000 allows about 100 sleeps. It returns silently on timeout,
     * and waits the full time if subscribe was never called.
     */
    fun awaitMessages(count: Int = 1, timeout: Int = 10_000) {
        var waited = 0
        while (getMessageHistory().size < count && waited < timeout) {
            Thread.sleep(100)
            waited += 100
        }
    }

    /**
     * Throws for a topic missing from every specification. Only messages on that topic that carry
     * every given header value are counted, and an empty header map matches all. The count is
     * checked before each sleep, so a timeout of 0 still checks once.
     */
    fun awaitMessages(
        waitTopic: String,
        count: Int = 1,
        timeout: Int = 10_000,
        headers: Map<String, String> = emptyMap()
    ) {
        if (topicPatternsByTopic.none { it.keys.contains(waitTopic) }) {
            throw ContractException("Cannot wait for messages on topic: $waitTopic as it is not defined in any specification")
        }

        var waited = 0
        while (true) {
            val receivedMessageCount = getMessageHistory()
                .filter { message -> message.topic == waitTopic }
                .filter { message -> containsHeaders(message, headers) }
                .size

            if (receivedMessageCount >= count || waited >= timeout) return

            Thread.sleep(100)
            waited += 100
        }
    }

    /**
     * Rejects the whole list if any topic is unknown, quoting each offending topic in the message.
     * Otherwise it replaces the current expectations with a copy.
     */
    override fun setExpectations(expectations: List<Expectation>) {
        val knownTopics = topicPatternsByTopic.flatMap { it.keys }
        val invalidTopics =
            expectations.map { it.topic }.filter { !knownTopics.contains(it) }.takeIf { it.isNotEmpty() }
        if (invalidTopics != null) {
            throw ContractException("The following topics (${invalidTopics.joinToString(transform = QuoteString)}) were not found in any specification")
        }

        this.expectations = expectations.toMutableList()
    }

    /**
     * Synchronized like incrementTopicCount, so counts do not change while the Verifier reads
     * them.
     */
    @Synchronized
    override fun verifyExpectations(failIfMessagesFoundOnUnknownTopics: Boolean): VerificationResult {
        val verifier = Verifier(expectations, validMessages, topicMessageCounts, invalidMessages, topicsInSpecs, failIfMessagesFoundOnUnknownTopics)
        return verifier.result()
    }

    /**
     * Uses only the publish pattern, and throws when no feature has one for the topic. The
     * incoming value is parsed once. Each stored valid message on that topic is then turned into a
     * pattern with parseToType and matched against it. It returns true on the first match, and
     * false when none match or nothing was stored. Headers play no part.
     */
    fun checkIfMessageReceived(message: KafkaMessage): Boolean {
        val topic = message.topic

        val (workingPattern, workingResolver) = this.asyncFeatures.mapNotNull { feature ->
            feature.findMessagePatternAndResolver(topic, "publish")
        }.firstOrNull() ?: throw ContractException("Could not find topic $topic")

        val messageValue = workingPattern
            .parse(MessageData(message.value), workingResolver)

        consoleLogWithMockTag("Message received for verification with topic: ${message.topic}, key: ${message.key}, value:${message.value}")

        return this.validMessages.filter { storedMessage ->
            storedMessage.topic == topic
        }.any { matchingMessage ->
            val storedMessagePattern = workingPattern
                .parseToType(MessageData(matchingMessage.value), workingResolver)
            storedMessagePattern.matches(messageValue, workingResolver) is Result.Success
        }
    }

    private fun trialMessageLimit(): Int {
        return 10
    }

    // Counts one more message and fails once the trial message limit has been reached
    private fun checkTrialLimit() {
        // With a limit of 10, the first ten calls pass and raise the count to 10. Every later call
        // throws, because the count no longer changes.
        if(messageLimit >= 0 && messageCount == messageLimit) {
            throw Exception(trialLimitWarning())
        }

        messageCount += 1
    }

    private fun trialLimitWarning(): String {
        return """
                WARNING: You are currently using a trial version of Ralraro Kafka and have exceeded the trial limit of $messageLimit messages. 
                Please visit the https://licensing.example/pricing/ page to see the available plans and upgrade.
                
                
            """.trimIndent()
    }
}

/**
 * A plain set difference. For example, broker topics a, b and c against spec topic a give b and c.
 */
fun identifyUnrecognizedTopics(
    currentTopics: List<String>,
    specTopics: List<Map<String, ChannelPattern?>>
): Set<String> {
    val flattenTopics = specTopics.flatMap { topicMap -> topicMap.keys }
    return (currentTopics.toSet() - flattenTopics.toSet())
}

const val EXTENDED_SCHEMA = "EXTENDED_SCHEMA"

/**
 * A header missing from the message reads as null, so it never equals an expected value. An empty
 * expectation map matches any message.
 */
fun containsHeaders(kafkaMessage: KafkaMessage, headers: Map<String, String>): Boolean {
    return headers.all {
        kafkaMessage.headers[it.key] == it.value
    }
}

// Adapts a plain function to the ContractsSelectorPredicate interface.
internal class ContractsSelectorFunction(
    private val function: (ContractSource) -> List<ContractSourceEntry>
) : ContractsSelectorPredicate {
    override fun select(source: ContractSource): List<ContractSourceEntry> = function(source)
}
