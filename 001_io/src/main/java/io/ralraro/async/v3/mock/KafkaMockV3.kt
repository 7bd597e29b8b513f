/*
 * Runs a Kafka stub driven by AsyncAPI specifications. It either starts its own ZooKeeper, Kafka
 * broker and API server, or attaches to an existing broker, and in both cases consumes the spec
 * topics on a background thread. Each polled record passes a message-count check and is then
 * validated against the first matching message schema. Valid messages go to the valid store and
 * the per-topic counts and may trigger a published reply; failures go to the invalid store, and
 * records on topics outside the specs are only counted and logged. The await and verification
 * methods read the message history and expectations that this processing fills, and stop shuts
 * down the subscriber thread, API server, broker and ZooKeeper in that order.
 */
package io.ralraro.async.v3.mock

import io.ralraro.async.client.KafkaClient
import io.ralraro.async.executor.QuoteString
import io.ralraro.async.mock.ErrorMismatchHandler
import io.ralraro.async.mock.KafkaMock
import io.ralraro.async.models.KafkaMessage as AsyncMessage
import io.ralraro.async.models.MessageData as AsyncMessageData
import io.ralraro.async.utils.consoleLogWithMockTag
import io.ralraro.async.utils.getOverlayContent
import io.ralraro.async.utils.newLine
import io.ralraro.async.v3.feature.AsyncFeatureV3
import io.ralraro.async.v3.spec.AsyncAction
import io.ralraro.async.v3.spec.AsyncApiSpecificationV3
import io.ralraro.core.Result
import io.ralraro.core.configFileName
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.ContractSource
import io.ralraro.core.utilities.ContractSourceEntry
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.kafka.async.scenarios.contracts.StubContracts
import io.ralraro.kafka.message.KafkaMessage
import io.ralraro.kafka.message.KafkaMessageError
import io.ralraro.kafka.mock.KafkaSubscriber
import io.ralraro.kafka.mock.TriggerResult
import io.ralraro.kafka.mock.Verifier
import io.ralraro.kafka.mock.containsHeaders
import io.ralraro.kafka.mock.findRandomFreePort
import io.ralraro.kafka.mock.model.Expectation
import io.ralraro.kafka.mock.model.MessageData
import io.ralraro.kafka.mock.model.VerificationResult
import java.io.File
import java.time.Duration
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList
import kafka.server.KafkaConfig
import kafka.server.KafkaServer
import org.apache.curator.test.TestingServer
import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.errors.InterruptException
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.kafka.common.utils.Time
import scala.Option

/**
 * The message stores are copy-on-write lists because the subscriber thread appends to them while
 * callers read them.
 */
class KafkaMockV3(
    private val asyncFeatures: List<AsyncFeatureV3>,
    private val kafkaHost: String = "localhost",
    private val kafkaPort: Int = 9092,
    private val kafkaLogDir: String = "./kafka-logs"
) : KafkaMock {
    /**
     * Returns the store itself typed as a read-only List, so records the subscriber adds later
     * show up through it.
     */
    val validMessages: List<KafkaMessage>
        get() = validMessageStore

    val invalidMessages: List<KafkaMessageError>
        get() = invalidMessageStore

    companion object {
        @JvmStatic
        fun fromAsyncAPIFiles(
            filePaths: List<String>,
            kafkaHost: String = "localhost",
            kafkaPort: Int = 9092,
            kafkaLogDir: String = "./kafka-logs",
            parameters: List<Map<String, String>> = emptyList()
        ): KafkaMockV3 {

            // A spec that fails with ContractException is logged and dropped, so one bad file does
            // not stop the rest from loading; other exceptions propagate to the caller.
            val specs = filePaths.mapNotNull {
                try {
                    val overlayContent = getOverlayContent(File(it))
                    AsyncApiSpecificationV3.from(it, overlayContent, parameters)
                } catch (e: ContractException) {
                    consoleLogWithMockTag(e.errorMessage)
                    null
                }
            }

            return KafkaMockV3(specs.map { it.toFeature() }, kafkaHost, kafkaPort, kafkaLogDir)
        }

        @Deprecated(message = "Use connectWithBroker() or startInMemoryBroker() instead")
        @JvmStatic fun create(kafkaHost: String = "localhost", kafkaPort: Int = 9092, kafkaLogDir: String = "./kafka-logs", parameters: List<Map<String, String>> = emptyList()): KafkaMockV3 {
            // Delegates to the selector overload, passing StubContracts as the selector.
            return create(kafkaHost, kafkaPort, kafkaLogDir, parameters, StubContracts)
        }

        @JvmStatic fun connectWithBroker(kafkaHost: String = "localhost", kafkaPort: Int = 9092, kafkaLogDir: String = "./kafka-logs", parameters: List<Map<String, String>> = emptyList(), deleteChannelsInSpecsBeforeSubscribing: Boolean = false, selector: (ContractSource) -> List<ContractSourceEntry>): KafkaMockV3 {
            // No broker is started here; the instance talks to whatever broker already runs at
            // kafkaHost:kafkaPort.
            val instance = create(kafkaHost, kafkaPort, kafkaLogDir, parameters, selector)

            if (deleteChannelsInSpecsBeforeSubscribing)
                instance.deleteAllTopicsInSpec()

            // Only records arriving after assignment are read, and only on spec topics. Because
            // kafkaServer is null on this path, runSubscriber first creates the spec topics on the
            // external broker.
            instance.subscribe(readTopicsFromBeginning = false, monitorUnknownTopics = false)
            return instance
        }

        @JvmStatic fun startInMemoryBroker(kafkaHost: String = "localhost", kafkaPort: Int = 9092, kafkaLogDir: String = "./kafka-logs", parameters: List<Map<String, String>> = emptyList()): KafkaMockV3 {
            // Keeps only stub contract entries whose path ends in .yaml or .json before building
            // the features.
            val instance = create(kafkaHost, kafkaPort, kafkaLogDir, parameters) { it.stubContracts.filter { entry -> isSpecFile(entry.path) } }

            instance.start()
            return instance
        }

        private fun isSpecFile(it: String) = it.endsWith(".yaml") || it.endsWith(".json")

        @JvmStatic fun create(kafkaHost: String = "localhost", kafkaPort: Int = 9092, kafkaLogDir: String = "./kafka-logs", parameters: List<Map<String, String>> = emptyList(), selector: (ContractSource) -> List<ContractSourceEntry>): KafkaMockV3 {
            logger.debug("No contractPaths specified. Using configuration file named ralraro.json")
            // Contract paths come from the configuration file, filtered by the caller's selector.
            val paths = contractFilePathsFrom(configFileName, ".ralraro", selector).map { it.path }

            return fromAsyncAPIFiles(paths, kafkaHost, kafkaPort, kafkaLogDir, parameters)
        }

        /**
         * Body of the subscriber thread: it prepares topics and the consumer, then blocks in
         * runSubscriberLoop until interrupted or until an exception ends the loop.
         */
        private fun runSubscriber(kafkaMockV3: KafkaMockV3, monitorUnknownTopics: Boolean, kafkaConfig: KafkaConfig?, readTopicsFromBeginning: Boolean) {
            // Topics are created here only when this instance did not start its own broker;
            // start() already created them otherwise. A failure is logged and consumption still
            // proceeds.
            if (kafkaMockV3.kafkaServer == null) {
                consoleLogWithMockTag("Creating topics")
                try {
                    kafkaMockV3.createTopics()
                } catch (e: Exception) {
                    consoleLogWithMockTag("Failed to create topics")
                    e.printStackTrace()
                }
            }

            val kafkaClient = KafkaClient(kafkaMockV3.kafkaHost, kafkaMockV3.kafkaPort)

            val topics: List<String> = if (monitorUnknownTopics) {
                val allTopics = kafkaClient.listTopics()

                if (allTopics.isNotEmpty()) {
                    consoleLogWithMockTag("Got list of all Kafka topics (${allTopics.joinToString(", ")})")
                    allTopics
                } else {
                    // An empty listing falls back to the spec topics, so the consumer never ends
                    // up with an empty assignment on this path.
                    consoleLogWithMockTag("Couldn't find any topics, using topics provided to Kafka ${kafkaMockV3.specTopics.joinToString(", ")}()")
                    kafkaMockV3.specTopics
                }
            } else {
                kafkaMockV3.specTopics
            }

            // The broker properties serve as the base map. With Kotlin map plus, the six consumer
            // settings below win over any key of the same name. kafkaConfig must be non-null at
            // this point.
            val consumerProperties = kafkaConfig!!.props().entries.associate { it.key.toString() to it.value }

            // The bootstrap address is built as host:port, for example "localhost:9092" with the
            // defaults.
            val config = consumerProperties + mapOf(
                ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG to StringDeserializer::class.qualifiedName!!,
                ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG to StringDeserializer::class.qualifiedName!!,
                ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG to "${kafkaMockV3.kafkaHost}:${kafkaMockV3.kafkaPort}",
                ConsumerConfig.GROUP_ID_CONFIG to "subscriber-test-group",
                ConsumerConfig.AUTO_OFFSET_RESET_CONFIG to "earliest",
                ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG to "true"
            )

            consoleLogWithMockTag("Starting consumer using the following config:")
            consoleLogWithMockTag(config)
            consoleLogWithMockTag()
            consoleLogWithMockTag("Setting up listeners")
            consoleLogWithMockTag("Listening on topics: (${topics.joinToString(", ")})")

            KafkaConsumer<String, String>(config).apply {
                // Manual assignment of partition 0 of each topic only, so no group rebalance
                // happens and other partitions are not read.
                assign(topics.map { TopicPartition(it, 0) })
                poll(Duration.ofMillis(0)) // initial zero-timeout poll

                // Each assigned partition is rewound so records already on the topic are replayed.
                // Without this, the group's committed offset, or the earliest reset when none
                // exists, decides the start position.
                if (readTopicsFromBeginning) {
                    for (tp in assignment()) {
                        seekToBeginning(java.util.Collections.singletonList(tp))
                    }
                }

                // Setting this after assignment releases waitForAllTopicsToBeCreated. The field is
                // volatile, so the waiting thread sees the change.
                kafkaMockV3.topicsCreated = true

                try {
                    // The loop always receives the spec topics, not the possibly broader list
                    // assigned above, as its base assignment list.
                    kafkaMockV3.runSubscriberLoop(kafkaClient, kafkaMockV3.specTopics, this, readTopicsFromBeginning, monitorUnknownTopics)
                } catch (e: InterruptedException) {
                    consoleLogWithMockTag("Subscriber thread shutdown")
                } catch (e: InterruptException) {
                    consoleLogWithMockTag("Subscriber thread shutdown")
                } finally {
                    Thread.interrupted() // close() would fail on the interrupt of shutdownSubscriber()
                    close()
                }
            }
        }

        /**
         * The count check runs before processing. When it throws, the exception is not one of the
         * interrupt types caught above, so it ends the loop and the finally block closes the
         * consumer.
         */
        private fun handleRecord(mockV3: KafkaMockV3, record: ConsumerRecord<String, String>) {
            mockV3.checkTrialLimit()
            mockV3.processReceivedMessage(KafkaMessage(record))
        }
    }

    /**
     * Topics of all features, in feature order; duplicates are kept.
     */
    private val specTopics: List<String> = asyncFeatures.flatMap(AsyncFeatureV3::topics)
    /**
     * The port is picked at construction even if ZooKeeper is never started, as happens on the
     * connectWithBroker path.
     */
    private val zooKeeperPort = findRandomFreePort("ZooKeeper")
    private var messageLimit: Int = defaultMessageLimit()
    private var zooKeeperServer: TestingServer? = null
    private var kafkaServer: KafkaServer? = null
    private var apiServer: ApiServerV3? = null
    @Volatile private var topicsCreated = false
    private var messageCount = 0
    private val zookeeperConnect = "127.0.0.1:$zooKeeperPort"
    private var subscriberThread: Thread? = null
    /**
     * Stays null until subscribe; getMessageHistory returns an empty list until then.
     */
    private var messageHistory: MutableList<KafkaMessage>? = null
    private val validMessageStore = CopyOnWriteArrayList<KafkaMessage>()
    private val invalidMessageStore = CopyOnWriteArrayList<KafkaMessageError>()
    private var expectations: MutableList<Expectation> = mutableListOf()
    /**
     * A plain map, updated only under this object's lock through incrementTopicCount and cleared
     * under it in clearState.
     */
    private val topicMessageCounts = mutableMapOf<String, Int>()
    /**
     * Broker topics absent from every spec, accumulated by the subscriber loop so each is
     * announced and assigned once.
     */
    private val unknownTopics = CopyOnWriteArrayList<String>()
    val topicsInSpecs: List<String> = specTopics

    override fun start(apiServerPort: Int) {
        start(true, apiServerPort)
    }

    /**
     * The order matters: the log directory is wiped before the broker uses it, ZooKeeper must be
     * up before Kafka connects to zookeeperConnect, and topics need the running broker.
     */
    override fun start(subscribe: Boolean, apiServerPort: Int) {
        cleanupLogDir()
        startApiServer(apiServerPort)
        startZooKeeper()
        startKafka()
        createTopics()

        if (subscribe)
            subscribe()
    }

    override fun trigger(topic: String, messages: List<String>, errorMismatchHandler: ErrorMismatchHandler): TriggerResult {
        throw NotImplementedError("trigger(topic, messages, errorMismatchHandler) is not implemented")
    }

    override fun trigger(topic: String, messages: List<String>): TriggerResult {
        throw NotImplementedError("trigger(topic, messages) is not implemented")
    }

    /**
     * Topics are grouped by the text before their last dot, e.g. "orders.commandRequest" and
     * "orders.commandReply" both fall under "orders" and become one pair. A group missing either
     * side is skipped, and a group with several matches uses the first of each.
     */
    fun topicsAsRequestReplyPairs(): Map<String, String> {
        val baseTopicSuffixPairs = specTopics
            .groupBy { it.substringBeforeLast(".") }
            .mapNotNull { (_, allTopics) ->
                val requestTopic = allTopics.find { it.endsWith("commandRequest") }
                val replyTopic = allTopics.find { it.endsWith("commandReply") }

                if (requestTopic == null || replyTopic == null)
                    null
                else
                    requestTopic to replyTopic
            }

        return baseTopicSuffixPairs.toMap()
    }

    /**
     * Issues one delete request per spec topic, each with the same timeout.
     */
    override fun deleteAllTopicsInSpec(timeout: Long) = KafkaClient(kafkaHost, kafkaPort).let { client ->
        specTopics.forEach { topicName ->
            client.deleteTopics(
                listOf(topicName),
                timeout
            )
        }
    }

    fun deleteTopic(topic: String, timeout: Long = 10) = KafkaClient(kafkaHost, kafkaPort).deleteTopics(listOf(topic), timeout)

    fun createTopics() = KafkaClient(kafkaHost, kafkaPort).let { client ->
        specTopics.forEach { topicName ->
            consoleLogWithMockTag("Creating topic $topicName")
            client.createTopic(topicName)
        }
    }

    val zookeeperConnectConfigValue: String
        get() = zookeeperConnect

    fun startApiServer(apiServerPort: Int) {
        // The API server receives this instance, so its handlers act on the same stores and
        // expectations.
        apiServer = ApiServerV3(this, apiServerPort)
        apiServer!!.start()
    }

    private fun stopApiServer() {
        apiServer?.stop()
    }

    private fun startKafka() {
        // Uses a freshly built KafkaConfig; startup runs on the calling thread before the
        // "started" log line.
        kafkaServer = KafkaServer(kafkaConfigInstance, Time.SYSTEM, Option.empty(), false).also {
            consoleLogWithMockTag("Starting Mockora's instance of Kafka")
            it.startup()
        }
        consoleLogWithMockTag("Kafka started on $kafkaHost:$kafkaPort")
    }

    /**
     * Builds a new KafkaConfig from the properties on every read.
     */
    val kafkaConfigInstance: KafkaConfig
        get() = KafkaConfig(buildKafkaProperties())

    private fun buildKafkaProperties(): Properties {
        val props = Properties()
        props.setProperty("broker.id", "0")
        // Environment variables override the externally advertised host and port; the defaults
        // apply when they are unset.
        val externalHost = System.getenv("RALRARO_KAFKA_HOST") ?: "ralraro-kafka"
        val externalPort = System.getenv("RALRARO_KAFKA_PORT") ?: "9093"
        // Two plaintext listeners: INTERNAL binds kafkaPort and is advertised as kafkaHost, while
        // EXTERNAL binds the external port and is advertised under the external host name, so
        // clients inside and outside a container network each get a reachable address.
        props.setProperty("listeners", "INTERNAL://0.0.0.0:$kafkaPort,EXTERNAL://0.0.0.0:$externalPort")
        props.setProperty("advertised.listeners", "INTERNAL://$kafkaHost:$kafkaPort,EXTERNAL://$externalHost:$externalPort")
        props.setProperty("listener.security.protocol.map", "INTERNAL:PLAINTEXT,EXTERNAL:PLAINTEXT")
        props["inter.broker.listener.name"] = "INTERNAL"
        props.setProperty("log.dirs", kafkaLogDir)
        props.setProperty("zookeeper.connect", zookeeperConnect)
        // A single broker cannot satisfy Kafka's default offsets topic replication factor of 3, so
        // it is set to 1.
        props.setProperty("offsets.topic.replication.factor", "1")
        return props
    }

    fun startZooKeeper(): TestingServer {
        zooKeeperServer = TestingServer(zooKeeperPort).also {
            consoleLogWithMockTag("Starting Mockora's instance of Zookeeper")
            it.start()
        }

        return zooKeeperServer!!
    }

    /**
     * Subscribes using the properties this instance would give its own broker.
     */
    override fun subscribe(readTopicsFromBeginning: Boolean, monitorUnknownTopics: Boolean): KafkaSubscriber = subscribe(kafkaConfigInstance, readTopicsFromBeginning, monitorUnknownTopics)

    fun getMessageHistory(): List<KafkaMessage> {
        return messageHistory ?: listOf()
    }

    override fun subscribe(kafkaConfig: KafkaConfig?, readTopicsFromBeginning: Boolean, monitorUnknownTopics: Boolean): KafkaSubscriber {
        // Each subscribe replaces the history with a new list, discarding messages recorded by an
        // earlier subscription.
        messageHistory = CopyOnWriteArrayList()

        return Thread {
            runSubscriber(this, monitorUnknownTopics, kafkaConfig, readTopicsFromBeginning)
        }.apply {
            start()
            // The thread is started before it is recorded, so shutdownSubscriber called in between
            // would not reach it.
            this@KafkaMockV3.subscriberThread = this
        }.let(::KafkaSubscriber)
    }

    /**
     * Runs until the thread is interrupted or an exception escapes. When monitoring is on, every
     * pass re-lists the broker's topics before polling.
     */
    private fun runSubscriberLoop(kafkaClient: KafkaClient, topics: List<String>, consumer: KafkaConsumer<String, String>, readTopicsFromBeginning: Boolean, monitorUnknownTopics: Boolean) {
        while (true) {
            if (monitorUnknownTopics) {
                val currentTopics = kafkaClient.listTopics()
                // Example: broker topics [a, b, x], spec topics [a, b] and unknownTopics [] give
                // {x}; on the next pass {x} minus {x} is empty, so x is reassigned only once.
                val updatedUnknownTopics = identifyUnrecognizedTopics(currentTopics, specTopics) - unknownTopics.toSet()

                if (updatedUnknownTopics.isNotEmpty()) {
                    consoleLogWithMockTag("Found unknown topics: (${updatedUnknownTopics.joinToString(", ")}), which are not present in any specification")
                    assignPartitions(topics, updatedUnknownTopics, consumer, readTopicsFromBeginning)
                    unknownTopics.addAll(updatedUnknownTopics)
                    consoleLogWithMockTag(unknownTopics)
                }
            }

            // The 100 ms poll timeout also bounds how often the topic list is refreshed.
            consumer.poll(Duration.ofMillis(100))
                .forEach { handleRecord(this, it) }
        }
    }

    /**
     * assign replaces the whole assignment, so the call must list the base topics, the newly found
     * unknown ones and those found earlier, or previously assigned partitions would be dropped.
     */
    private fun assignPartitions(
        topics: List<String>,
        updatedUnknownTopics: Set<String>,
        consumer: KafkaConsumer<String, String>,
        readTopicsFromBeginning: Boolean
    ) {
        val defaultTopicPartitions = topics.map { TopicPartition(it, 0) }
        val newTopicPartitions = updatedUnknownTopics.map { TopicPartition(it, 0) }
        // At this point unknownTopics holds only the earlier finds, because the caller adds the
        // new ones after this method returns.
        val activeTopicPartitions = unknownTopics.map { TopicPartition(it, 0) }
        val allTopicPartitions = defaultTopicPartitions + newTopicPartitions + activeTopicPartitions
        consumer.assign(allTopicPartitions)

        // initial zero-timeout poll
        consumer.poll(Duration.ofMillis(0))

        // Only the new partitions are rewound; partitions assigned earlier keep their current
        // positions.
        if (readTopicsFromBeginning) {
            for (partition in newTopicPartitions) {
                consumer.seekToBeginning(java.util.Collections.singletonList(partition))
            }
        }
    }

    private fun processReceivedMessage(message: KafkaMessage) {
        // Messages on unknown topics skip validation and replies, but they are still counted per
        // topic.
        if (unknownTopics.contains(message.topic)) {
            incrementTopicCount(message.topic)
            consoleLogWithMockTag("Mockora received a message on an unknown topic: '${message.topic}' with value = ${message.value}, Headers = ${message.headers}")
        } else {
            consoleLogWithMockTag("Mockora received a message on topic: '${message.topic}' with Value = ${message.value}, Headers = ${message.headers}")
            val validMessage = validateMessageSchemaAndStoreIfValid(message)
            if (validMessage)
                publishReply(message)
        }

        // Every processed message is recorded, valid or not, which is what awaitMessages counts.
        messageHistory?.add(message)
    }

    private fun publishReply(message: KafkaMessage) {
        // The first feature that returns a reply for the message decides it.
        val replyMessage = asyncFeatures.firstNotNullOfOrNull { it.replyMessageFor(AsyncMessage(message.topic, message.value, message.headers)) }

        // A reply aimed at the incoming message's own topic is not published, so the subscriber
        // does not read its own output as a new request.
        if (replyMessage == null || message.topic == replyMessage.topic) return

        KafkaClient(kafkaHost, kafkaPort).also { kafkaClient ->
            consoleLogWithMockTag(newLine + "Publishing the following reply message on the reply topic '${replyMessage.topic}'")
            consoleLogWithMockTag(replyMessage.payload + newLine)

            kafkaClient.publishMessage(replyMessage.topic, replyMessage.payload, replyMessage.headers)
        }
    }

    /**
     * Sleeps in 500 ms steps with no timeout, returning only after the subscriber thread has set
     * topicsCreated.
     */
    fun waitForAllTopicsToBeCreated() {
        while (!topicsCreated) {
            Thread.sleep(500)
        }
    }

    fun validateMessageSchemaAndStoreIfValid(message: KafkaMessage): Boolean {
        // A RECEIVE pattern from any feature is preferred; the SEND lookup runs only when no
        // feature has one. With neither, the message is rejected without being stored anywhere.
        val (messagePattern, resolver) = asyncFeatures.mapNotNull { it.findMessagePatternAndResolver(message.topic, AsyncAction.RECEIVE.toString()) }.firstOrNull()
            ?: asyncFeatures.mapNotNull { it.findMessagePatternAndResolver(message.topic, AsyncAction.SEND.toString()) }.firstOrNull()
            ?: run {
                consoleLogWithMockTag("Could not find a message schema for topic ${message.topic}")
                return false
            }

        // Headers are passed to the pattern as pretty-printed JSON.
        val messageData = MessageData(message.value, message.headersToPrettyJson())
        // Any Throwable from parsing counts as invalid, and the cause message is stored alongside
        // the message.
        val value = try {
            messagePattern.parse(AsyncMessageData(messageData.payload, messageData.headers, messageData.rawMessage), resolver)
        } catch (e: Throwable) {
            consoleLogWithMockTag("Error parsing message: $message")
            consoleLogWithMockTag(exceptionCauseMessage(e))

            invalidMessageStore.add(KafkaMessageError(message, exceptionCauseMessage(e)))
            return false
        }

        // breadCrumb prefixes failure reports with the topic, so stored errors name where they
        // came from.
        when (val result = messagePattern.matches(value, resolver).breadCrumb(message.topic)) {
            is Result.Failure -> {
                invalidMessageStore.add(KafkaMessageError(message, result.reportString()))
                return false
            }
            else -> {}
        }

        validMessageStore.add(message)
        // Counted only after passing both the parse and the match.
        incrementTopicCount(message.topic)
        return true
    }

    @Synchronized private fun incrementTopicCount(topic: String) {
        topicMessageCounts[topic] = topicMessageCounts.getOrDefault(topic, 0) + 1
    }

    fun cleanupLogDir() {
        if (File(kafkaLogDir).exists()) {
            File(kafkaLogDir).deleteRecursively()
        }
    }

    /**
     * With verify on, it first waits until the history holds the sum of all expected counts
     * (expectations of 2 and 3 wait for 5 messages) or the timeout passes, then verifies; it shuts
     * everything down either way.
     */
    override fun stop(verify:Boolean, verifyTimeoutInMilliSeconds: Int): VerificationResult {
        val verificationResult: VerificationResult =
            if (verify) {
                awaitMessages(expectations.sumOf { it.count }, verifyTimeoutInMilliSeconds)
                verifyExpectations()
            } else VerificationResult(false, listOf("Verification not performed"))

        shutdownSubscriber()
        stopApiServer()
        kafkaServer?.shutdown()
        kafkaServer?.awaitShutdown()
        // A failure while closing ZooKeeper is swallowed so that stop still returns a result.
        kotlin.runCatching { zooKeeperServer?.close() }

        // Keeps the verification's success flag while the error list may gain the limit message.
        return VerificationResult(verificationResult.success, collectErrors(verificationResult))
    }

    private fun collectErrors(verificationResult: VerificationResult): List<String> {
        val errors = mutableListOf<String>()

        // Calling checkTrialLimit here also increments the message counter whenever it does not
        // throw.
        if (runCatching { checkTrialLimit() }.isFailure) {
            errors.add(trialLimitMessage())
        }

        errors.addAll(verificationResult.errors)
        return errors
    }

    fun shutdownSubscriber() {
        // The loop sees the interrupt as InterruptException from poll, which runSubscriber catches
        // before closing the consumer.
        subscriberThread?.interrupt()
    }

    fun printState() {
        consoleLogWithMockTag("Valid Messages")
        validMessages.forEach { consoleLogWithMockTag(it) }
        consoleLogWithMockTag()

        consoleLogWithMockTag("Invalid Messages")
        invalidMessages.forEach { consoleLogWithMockTag(it) }
    }

    /**
     * Shares the lock with incrementTopicCount and verifyExpectations, so the counts are not
     * cleared in the middle of either.
     */
    @Synchronized fun clearState() {
        messageHistory?.clear()
        validMessageStore.clear()
        invalidMessageStore.clear()
        expectations.clear()
        topicMessageCounts.clear()
        unknownTopics.clear()
    }

    /**
     * Counts history messages on every topic, checks every 100 ms, and returns silently when the
     * timeout in milliseconds runs out.
     */
    fun awaitMessages(count: Int = 1, timeout: Int = 10 * 1000) {
        var total = 0

        while (getMessageHistory().size < count && total < timeout) {
            Thread.sleep(100)
            total += 100
        }
    }

    /**
     * Only messages on waitTopic whose headers contain every given pair count; for example,
     * headers of type=order ignore messages on that topic lacking that header.
     */
    fun awaitMessages(waitTopic: String, count: Int = 1, timeout: Int = 10 * 1000, headers: Map<String, String> = emptyMap()) {
        if (!specTopics.contains(waitTopic))
            throw ContractException("Cannot wait for messages on topic: $waitTopic as it is not defined in any specification")

        var total = 0

        while (true) {
            val matches = getMessageHistory().filter { it.topic == waitTopic && containsHeaders(it, headers) }
            if (matches.size >= count || total >= timeout) break

            Thread.sleep(100)
            total += 100
        }
    }

    /**
     * All topics are checked before anything is replaced, so a rejected call leaves the previous
     * expectations in place.
     */
    override fun setExpectations(expectations: List<Expectation>) {
        val topicsInExpectation = expectations.map { it.topic }

        val unrecognizedTopics = topicsInExpectation.filter { !specTopics.contains(it) }

        if (unrecognizedTopics.isNotEmpty())
            throw ContractException("The following topics (${unrecognizedTopics.joinToString(transform = QuoteString)}) were not found in any specification")

        this.expectations = expectations.toMutableList()
    }

    /**
     * Holds the lock so incrementTopicCount cannot change the counts map while the Verifier reads
     * it.
     */
    @Synchronized override fun verifyExpectations(failIfMessagesFoundOnUnknownTopics: Boolean): VerificationResult {
        return Verifier(this.expectations, validMessages, topicMessageCounts, invalidMessages, topicsInSpecs, failIfMessagesFoundOnUnknownTopics).result()
    }

    /**
     * Parses the given message with the topic's RECEIVE pattern and returns true if any stored
     * valid message on that topic, reparsed with the same pattern, matches it. Throws when no
     * feature has a RECEIVE pattern for the topic.
     */
    fun checkIfMessageReceived(message: KafkaMessage): Boolean {
        val topic = message.topic

        val (messagePattern, resolver) = asyncFeatures.mapNotNull { it.findMessagePatternAndResolver(topic, AsyncAction.RECEIVE.toString()) }.firstOrNull() ?: throw ContractException(
            "Could not find topic $topic"
        )

        val messageToVerify = messagePattern.parse(AsyncMessageData(message.value), resolver)

        consoleLogWithMockTag("Message received for verification with topic: ${message.topic}, key: ${message.key}, value:${message.value}")

        return validMessages.filter { it.topic == topic }.any { messagePattern.parseToType(AsyncMessageData(it.value), resolver).matches(messageToVerify, resolver) is Result.Success }
    }

    private fun defaultMessageLimit(): Int {
        return 10
    }

    /**
     * A negative limit disables the check. With the limit of 10, calls 1 through 10 raise
     * messageCount from 0 to 10; call 11 finds count equal to limit and throws, and since the
     * count no longer grows, every later call throws too.
     */
    private fun checkTrialLimit() {
        if (messageLimit < 0 || messageCount != messageLimit) {
            messageCount += 1
            return
        }

        throw Exception(trialLimitMessage())
    }

    private fun trialLimitMessage(): String {
        return """
                WARNING: You are currently using a trial version of Mockora Kafka and have exceeded the trial limit of ${messageLimit} messages. 
                Please visit the https://mockora.example/pricing/ page to see the available plans and upgrade.
                
                
            """.trimIndent()
    }

    /**
     * Reports mismatches by writing them to the mock's console log.
     */
    class ErrorMismatchPrinter : ErrorMismatchHandler {
        override fun reportError(message: String) {
            consoleLogWithMockTag(message)
        }
    }

}

/**
 * The set difference keeps broker topics that no specification declares, with duplicates removed.
 */
private fun identifyUnrecognizedTopics(currentTopics: List<String>, specTopics: List<String>): Set<String> =
    currentTopics.toSet() - specTopics.toSet()
