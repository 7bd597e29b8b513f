/*
 * Runs a Kafka mock that, for each subscription, creates the needed topics, validates incoming
 * request messages against the specification's operations, publishes generated replies and records
 * traffic on reply topics. start() must be called first: it registers a JVM shutdown hook, creates
 * topics, starts two consumers per subscription and then the API server. Consumer callbacks run
 * alongside the caller and share the received-message list and the mocked request and response
 * lists, which are guarded by synchronized blocks. stop() prints message counts, shuts down
 * subscribers and the API server, runs the user hook, writes the report and returns the result of
 * checking expected counts per topic.
 */
package io.ralraro.kafka.broker

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.debugLogWithTag
import io.ralraro.async.core.internal.exception.ValidationException
import io.ralraro.async.core.internal.message.Message
import io.ralraro.async.core.internal.operation.model.Operation
import io.ralraro.async.core.internal.operation.model.OperationPair
import io.ralraro.async.core.internal.report.MessageCountReport
import io.ralraro.async.core.internal.report.generator.ReportGenerator
import io.ralraro.async.core.internal.spec.AsyncSpecification
import io.ralraro.async.core.internal.spec.Subscription
import io.ralraro.async.core.constants.newLine
import io.ralraro.core.Resolver
import io.ralraro.core.RalraroConfig
import io.ralraro.core.value.StringValue
import io.ralraro.kafka.client.KafkaClient
import io.ralraro.kafka.client.KafkaClientConfig
import io.ralraro.kafka.client.KafkaTopicAdmin
import io.ralraro.kafka.constants.KAFKA_PROTOCOL
import io.ralraro.kafka.mock.KafkaMock
import io.ralraro.kafka.mock.model.Expectation
import io.ralraro.kafka.mock.model.ExpectationVerificationResult
import io.ralraro.kafka.mock.server.APIServer
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.header.internals.RecordHeader

class KafkaMockImpl(
    private val kafkaClient: KafkaClient,
    private val subs: List<Subscription>,
    private val executionMode: ExecutionMode,
    private val config: RalraroConfig,
) : KafkaMock {
    private val availableServers = KafkaClient.parseAvailableServers(executionMode)
    private val availableProtocols = KafkaClient.parseAvailableProtocols(executionMode)
    /**
     * Connects to every available server at once; it is used only at stop time to read per-topic
     * message counts.
     */
    private val adminClient = KafkaTopicAdmin(availableServers.joinToString(","), executionMode)

    /**
     * Appended to by setExpectations and read both when checking counts and when building the
     * count report.
     */
    private val mockedExpectations: MutableList<Expectation> = mutableListOf()
    /**
     * Filled by both consumers: validating ones add only schema-matching requests, recording ones
     * add every reply-topic message.
     */
    private val receivedMessages: MutableList<Message> = mutableListOf()
    /**
     * Both lists start with one placeholder per topic from registerTopics; replaceMessage removes
     * that topic's placeholder on its first real message, and later messages pile up behind it.
     */
    private val mockedResponses = mutableListOf<Message>()
    private val mockedRequests = mutableListOf<Message>()

    /**
     * Replaced by withShutdownHook and invoked once inside stop().
     */
    private var shutdownHook: () -> Unit = {}
    private val apiServer = APIServer(this, APIServer.apiServerPort())
    /**
     * Read by the JVM shutdown thread, so it is volatile so that the thread sees stop() having
     * already run.
     */
    @Volatile
    private var running = true

    /**
     * Topic creation rethrows if the broker is unreachable, so in that case no consumer or API
     * server is started.
     */
    override fun start() {
        registerShutdownHook()

        createAllTopics()
        subs.forEach { sub ->
            startValidatingSubscriber(sub)
            startRecordingSubscriber(sub)
        }

        apiServer.start()

        Thread.sleep(3000)

        consoleLogWithTag("KafkaMock has started..", executionMode)
    }

    /**
     * Expectations accumulate; two entries for the same topic are each checked on their own.
     */
    override fun setExpectations(expectations: List<Expectation>) {
        synchronized(mockedExpectations) {
            mockedExpectations.addAll(expectations)
        }
    }

    /**
     * Groups received messages by topic and compares group sizes with expectations; for example,
     * expectation (orders, 2) with three messages on orders yields one error.
     */
    override fun expectationVerificationResult(): ExpectationVerificationResult {
        val messagesByTopic = mutableMapOf<String, MutableList<Message>>()
        this.receivedMessages.forEach { message ->
            val topic = message.topic()
            messagesByTopic.getOrPut(topic) { mutableListOf() }.add(message)
        }

        val errors = collectCountErrors(messagesByTopic)
        return if (errors.isEmpty()) ExpectationVerificationResult(true) else ExpectationVerificationResult(false, errors)
    }

    /**
     * Counts are reported before subscribers stop. runCatching swallows any failure, so the report
     * and verification still run, but a throw from stopSubscribers skips stopping the API server
     * and the user hook.
     */
    override fun stop(): ExpectationVerificationResult {
        running = false

        reportMessageCounts()

        runCatching {
            consoleLogWithTag("Shutting down the subscribers..", executionMode)
            kafkaClient.stopSubscribers()

            apiServer.stop()
            shutdownHook()
        }

        generateReport()

        return expectationVerificationResult()
    }

    /**
     * Overwrites any earlier hook and returns this for chaining.
     */
    override fun withShutdownHook(onShutdown: () -> Unit): KafkaMock {
        this.shutdownHook = onShutdown
        return this
    }

    private fun registerShutdownHook() {
        // Lets a JVM exit without an explicit stop() still produce the count report, the report
        // file and the hook call.
        Runtime.getRuntime().addShutdownHook(Thread { stopIfRunning() })
    }

    private fun stopIfRunning() {
        if(running) {
            stop()
        }
    }

    private fun createAllTopics() {
        subs.forEach { sub ->
            val topics = OperationPair.allTopics(sub.operations())
            // All topics of a subscription's operations are created on the servers resolved for
            // those topics.
            createTopics(buildBootstrapServers(topics, sub.serverSpecification()), topics)
        }
    }

    private fun createTopics(bootstrapServers: String, expectedTopics: Set<String>) {
        try {
            debugLogWithTag("[DEBUG] Creating KafkaAdminClient with bootstrapServers: $bootstrapServers", executionMode)
            val topicAdmin = KafkaTopicAdmin(bootstrapServers, executionMode)

            consoleLogWithTag("Checking if the kafka server is running..", executionMode)
            val serverRunning = topicAdmin.isServerRunning()

            if(!serverRunning)
                // Thrown inside the try so it is logged as well, then rethrown, which makes
                // start() fail.
                throw Exception("Kafka server(s) is not running on the specified bootstrapServers: $bootstrapServers")

            consoleLogWithTag("Creating topics that do not exist..", executionMode)
            topicAdmin.createTopics(expectedTopics.toList())

            topicAdmin.close()
        } catch (e: Throwable) {
            consoleLogWithTag("Some error occurred while new topic creation:$newLine" + e.message, executionMode)
            consoleLogWithTag("Ensure that kafka broker is running on the specified broker server urls: $bootstrapServers", executionMode)
            throw e
        }
    }

    private fun startValidatingSubscriber(sub: Subscription) {
        val resolver = sub.resolver()
        val specification = sub.specification()
        val operations = sub.operations()

        // Placeholders for both request and reply topics are registered before consuming, so
        // topics that never see traffic still appear in the report.
        registerTopics(
            OperationPair.requestTopics(operations),
            OperationPair.replyTopics(operations),
            specification
        )

        val consumerTopics = OperationPair.requestTopics(operations)

        val bootstrapServers = buildBootstrapServers(consumerTopics, specification)
        val consumerProps = KafkaClientConfig(bootstrapServers, executionMode).consumerProperties

        debugLogWithTag("[DEBUG] Starting subscriber in kafkaMock with following consumerProps: $consumerProps", executionMode)
        debugLogWithTag("[DEBUG] The topics being subscribed to: ${consumerTopics.joinToString(", ")}", executionMode)

        kafkaClient.subscribe(KafkaConsumer(consumerProps), consumerTopics.toList()) { message ->
            val matchedOperation = findMatchingOperation(message, operations, resolver)
            // The schema is null both when no operation matches and when validation threw. Such
            // messages are logged only: they are neither counted toward expectations nor answered.
            val schema = matchedOperation?.operation()?.schema()
            val messageValue = schema?.let {
                message.withSchema(it).toDisplayString()
            } ?: run {
                message.toDisplayString()
            }

            if (schema == null) {
                consoleLogWithTag("Received message on topic '${message.topic()}' does not match the schema defined in the specification.", executionMode)
                consoleLogWithTag("The message received on '${message.topic()}' is : $messageValue", executionMode)
                return@subscribe
            }

            consoleLogWithTag("Received message on topic '${message.topic()}' is as per the schema defined in the specification", executionMode)
            consoleLogWithTag("The message received on '${message.topic()}' is : $messageValue", executionMode)
            // Recorded before replying, so the count includes the request even if publishing the
            // reply fails.
            synchronized(receivedMessages) {
                receivedMessages.add(message)
            }

            publishReply(message, operations, resolver, specification)
        }
    }

    private fun registerTopics(
        requestTopics: Set<String>,
        responseTopics: Set<String>,
        specification: AsyncSpecification
    ) {
        addEmptyMessages(mockedRequests, requestTopics, specification)
        addEmptyMessages(mockedResponses, responseTopics, specification)
    }

    private fun startRecordingSubscriber(sub: Subscription) {
        val responseTopics = OperationPair.replyTopics(sub.operations())
        val recordServers = buildBootstrapServers(responseTopics, sub.serverSpecification())
        val recordProps = KafkaClientConfig(recordServers, executionMode).consumerProperties

        // Stores reply-topic messages without validation, which can include replies this mock
        // itself publishes.
        kafkaClient.subscribe(KafkaConsumer(recordProps), responseTopics.toList()) { message ->
            synchronized(receivedMessages) {
                receivedMessages.add(message)
            }
        }
    }

    /**
     * Example: topic a maps to servers x:9092 and y:9092 in the specification, and only x:9092 is
     * available, so the result is "x:9092". If nothing survives the filter, all available servers
     * are used.
     */
    private fun buildBootstrapServers(topics: Set<String>, specification: AsyncSpecification): String {
        val serverEntries = topics
            .flatMap { topic -> specification.serversFor(topic, availableServers, availableProtocols) }
            .filter { it.url() in availableServers }
        val serverValue = serverEntries.joinToString(",") { it.url() }
        return serverValue.ifEmpty { availableServers.joinToString(",") }
    }

    /**
     * Any error is turned into null, so the caller treats the message as unmatched instead of the
     * consumer callback failing.
     */
    private fun findMatchingOperation(message: Message, operations: List<OperationPair>, resolver: Resolver): OperationPair? {
        return try {
            // Remove duplicate requestSchemas
            val uniqueOperations = operations.distinctBy { it.operation().requestSchema() }
            message.matchOperation(uniqueOperations, resolver) { it.operation() }
        } catch (exception: ValidationException) {
            exception.log(executionMode)
            null
        } catch (throwable: Throwable) {
            consoleLogWithTag("Some error occurred while validating the received message: ${throwable.message}", executionMode)
            throwable.printStackTrace()
            null
        }
    }

    private fun publishReply(
        message: Message,
        operations: List<OperationPair>,
        resolver: Resolver,
        specification: AsyncSpecification
    ) {
        // Matches again against the full, undeduplicated operation list; unlike
        // findMatchingOperation, errors here propagate into the consumer callback.
        val matchedOperation = message.matchOperation(operations, resolver) { it.operation() }

        val mockedRequest = matchedOperation.request()
        val mockedResponse = matchedOperation.reply()

        // The incoming request replaces its topic's placeholder in the request list.
        replaceMessage(mockedRequests, message, specification, mockedRequest)

        // Operations without a reply end here, after the request has been recorded.
        if (mockedResponse == null) return

        val kafkaProducerProperties = KafkaClientConfig(buildBootstrapServers(setOf(mockedResponse.topic()), specification), executionMode).producerProperties
        val response = mockedResponse.generateMessage(resolver)

        consoleLogWithTag(
            "Publishing reply message on '${mockedResponse.topic()}': ${
                response.withSchema(mockedResponse.schema()).toDisplayString()
            }", executionMode
        )

        val payload = response.payload()
        val headers = response.headers()

        // Each header value is serialized as JSON by Jackson, so a string value abc becomes the
        // bytes of "abc" including the quotes.
        val kafkaHeaders = headers.map { (key, value) ->
            RecordHeader(key, ObjectMapper().writeValueAsBytes(value))
        }

        // Replies always go to partition 0 with an empty-string key.
        val producerRecord = ProducerRecord(
            mockedResponse.topic(),
            0,
            "",
            payload,
            kafkaHeaders
        )

        // A new producer is built for every reply, from servers resolved for the reply topic.
        kafkaClient.publish(mockedResponse.topic(), producerRecord, KafkaProducer(kafkaProducerProperties))

        // The generated reply replaces the reply topic's placeholder in the response list.
        replaceMessage(mockedResponses, response, specification, mockedResponse)
    }

    private fun collectCountErrors(messagesByTopic: Map<String, List<Message>>): List<String> {
        // Each expectation yields a message or an empty string; for example, expectation (orders,
        // 2) with no messages on orders gives "Expected 2 on topic orders but received 0.", while
        // a matching count gives "" and is dropped below.
        val errors = mockedExpectations.map { (topic, expectedCount) ->
            val actualCount = messagesByTopic.getOrDefault(topic, emptyList()).size

            if (actualCount != expectedCount)
                "Expected $expectedCount on topic $topic but received $actualCount.$newLine" +
                "Refer to Message Count Report to verify the message counts on different topics."
            else ""
        }

        return errors.filter { it.isNotBlank() }
    }

    private fun replaceMessage(
        current: MutableList<Message>,
        message: Message,
        specification: AsyncSpecification,
        operation: Operation
    ) {
        synchronized(current) {
            // Only placeholders for this topic are removed; earlier real messages stay.
            current.removeIf { it.topic() == message.topic() && it.hasEmptyMessage() }
            current.add(message.withSpecification(specification).withOperation(operation))
        }
    }

    private fun Message.withSpecification(specification: AsyncSpecification): Message {
        // Map addition lets the new "specification" entry override an existing one with the same
        // key.
        return this.copy(metaData = this.metaData() + mapOf("specification" to specification))
    }

    private fun Message.withOperation(operation: Operation): Message {
        return this.copy(metaData = this.metaData() + mapOf("operation" to operation))
    }

    private fun addEmptyMessages(messages: MutableList<Message>, topics: Set<String>, specification: AsyncSpecification) {
        // Placeholders carry the emptyMessage flag plus the specification, with an empty body and
        // no headers.
        synchronized(messages) {
            topics.forEach { topic ->
                messages.add(
                    Message.create(
                        topic = topic,
                        message = emptyMap(),
                        body = StringValue(""),
                        metaData = mapOf("emptyMessage" to true, "specification" to specification)
                    )
                )
            }
        }
    }

    /**
     * Only the key's presence is checked, not its value.
     */
    private fun Message.hasEmptyMessage() = this.metaData().containsKey("emptyMessage")

    private fun generateReport() {
        // Topics that never received traffic are still passed to the report, as their
        // placeholders.
        val reportGenerator = ReportGenerator(config, mockedResponses, mockedRequests, KAFKA_PROTOCOL)
        reportGenerator.generate()
    }

    private fun reportMessageCounts() {
        val topicMessageCounts = adminClient.getTopicMessageCounts()
        // If several expectations share a topic, associate keeps only the last one's count for the
        // report.
        val expectationsMap = mockedExpectations.associate { it.topic to it.count }

        val messageCountReport = MessageCountReport(topicMessageCounts, expectationsMap, executionMode)
        messageCountReport.build()
        messageCountReport.print()
    }
}
