/*
 * Wraps one Kafka broker, addressed by host and port, behind admin, publish and subscribe calls.
 * Each admin method opens its own AdminClient and closes it, and each publish builds a producer
 * that is closed right after its send. Subscribing starts a background thread that polls partition
 * 0 of each given topic, and shutdownSubscriber interrupts it. The bootstrap address and the
 * property sets are built once at construction and shared by every call, while verifyReceipt
 * decides which producer settings are used and whether send failures are seen.
 */
package io.ralraro.async.client

import io.ralraro.async.models.KafkaMessage
import io.ralraro.async.models.extractHeadersAsMap
import io.ralraro.async.utils.CONSUMER_GROUP_ID
import io.ralraro.async.utils.consoleErrPrintlnWithTag
import io.ralraro.async.utils.consoleErrPrintlnWithTestTag
import io.ralraro.async.utils.consoleLogWithTag
import io.ralraro.async.utils.consoleLogWithTestTag
import io.ralraro.core.pattern.parsedJSON
import java.time.Duration
import java.time.Instant
import java.util.Properties
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import org.apache.kafka.clients.admin.AdminClient
import org.apache.kafka.clients.admin.AdminClientConfig
import org.apache.kafka.clients.admin.NewTopic
import org.apache.kafka.clients.admin.OffsetSpec
import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.consumer.OffsetAndMetadata
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerConfig
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.clients.producer.RecordMetadata
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.header.internals.RecordHeader
import org.apache.kafka.common.serialization.ByteArrayDeserializer
import org.apache.kafka.common.serialization.StringDeserializer

class KafkaClient(
    kafkaHost: String,
    kafkaPort: Int,
    private val verifyReceipt: Boolean = true
) {
    private val host = kafkaHost
    private val port = kafkaPort
    /**
     * For example host "localhost" and port 9092 give "localhost:9092", which the producer, admin
     * and consumer settings all use
     */
    private val bootstrapAddress = "$host:$port"
    /**
     * Keys and values are both sent as strings; publishBinaryMessage copies these settings and
     * replaces only the value serializer
     */
    private val producerProperties = Properties().apply {
        put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapAddress)
        put(
            ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG,
            "org.apache.kafka.common.serialization.StringSerializer"
        )
        put(
            ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG,
            "org.apache.kafka.common.serialization.StringSerializer"
        )
    }

    private val adminProperties = Properties().apply {
        put(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapAddress)
    }
    // A separate copy, so that the plain producer settings stay untouched
    private val verifiedProducerProperties = Properties().apply {
        putAll(producerProperties)
        // Kafka requires delivery.timeout.ms to be at least linger.ms plus request.timeout.ms, and
        // 0 + 4000 = 4000 stays within the 5000 set below
        put(ProducerConfig.REQUEST_TIMEOUT_MS_CONFIG, "4000")
        put(ProducerConfig.LINGER_MS_CONFIG, "0")
        // The send is acknowledged only once all in-sync replicas have the record
        put(ProducerConfig.ACKS_CONFIG, "all")
        put(ProducerConfig.DELIVERY_TIMEOUT_MS_CONFIG, "5000")
    }
    /**
     * Holds only the most recently started subscriber, the one that shutdownSubscriber can
     * interrupt
     */
    private var subscriberThread: Thread? = null

    fun isKafkaServerRunning(): Boolean {
        val adminClient = AdminClient.create(adminProperties)
        return try {
            val result = adminClient.describeCluster()
            // True only if the cluster reports at least one node within 5 seconds; a timeout ends
            // up in the generic Exception branch and gives false
            result.nodes().get(5, TimeUnit.SECONDS).isNotEmpty()
        } catch (e: ExecutionException) {
            consoleLogWithTag("Kafka server is not running: ${e.message}")
            false
        } catch (e: InterruptedException) {
            consoleLogWithTag("Kafka server check was interrupted: ${e.message}")
            false
        } catch (e: Exception) {
            consoleLogWithTag("Could not connect to the Kafka Server, it might not be running.")
            false
        } finally {
            adminClient.close(Duration.ofSeconds(1))
        }
    }

    fun createTopic(topic: String) {
        val adminClient = AdminClient.create(adminProperties)
        // One partition with replication factor 1, so partition 0, which the publish and subscribe
        // code use, is the only partition of topics made here
        val newTopic = NewTopic(topic, 1, 1.toShort())

        try {
            // Waits at most 1 second, and any failure, a timeout included, is logged and swallowed
            // rather than thrown
            adminClient.createTopics(setOf(newTopic)).all().get(1, TimeUnit.SECONDS)
        } catch (e: Throwable) {
            consoleLogWithTag("Topic $topic already exists")
        } finally {
            adminClient.close(Duration.ofSeconds(1))
        }
    }

    fun createTopics(topicNames: List<String>) {
        val adminClient = AdminClient.create(adminProperties)
        val newTopics = topicNames.map { NewTopic(it, 1, 1.toShort()) }

        try {
            // all() fails if any single topic fails, so one bad name logs an error for the whole
            // list
            adminClient.createTopics(newTopics).all().get(5, TimeUnit.SECONDS)
        } catch (e: Throwable) {
            consoleLogWithTag("Error occurred while creating topics ${topicNames}: ${e.message}")
        } finally {
            adminClient.close(Duration.ofSeconds(1))
        }
    }

    fun listTopics(): List<String> {
        // get() has no timeout and nothing is caught, so a broker failure reaches the caller,
        // unlike in the other admin methods
        return AdminClient.create(adminProperties).use { it.listTopics().names().get().toList() }
    }

    fun deleteTopics(topics: List<String>, timeout: Long = 10) {
        val adminClient = AdminClient.create(adminProperties)
        consoleLogWithTag("Deleting topics: ${topics.joinToString()}")
        try {
            val deleteResult = adminClient.deleteTopics(topics)
            // Waits up to timeout seconds, 10 by default, for the broker to confirm every deletion
            deleteResult.all().get(timeout, TimeUnit.SECONDS)
            consoleLogWithTag("Topics deleted successfully.")
        } catch (e: Exception) {
            consoleLogWithTag("Failed to delete topics: ${e.message}")
        } finally {
            adminClient.close()
        }
    }

    fun checkIfAnyMessagesAreUnconsumed() {
        val adminClient = AdminClient.create(adminProperties)
        // Partitions and committed offsets both come from the group named by the CONSUMER_GROUP_ID
        // system property; when it is unset both are empty and nothing is reported
        val partitions = fetchConsumerGroupPartitions(adminClient)
        val consumerGroupOffsets = fetchCommittedOffsets(adminClient)
        val latestOffsets = fetchLatestOffsets(adminClient, partitions)

        for (partition in partitions) {
            // A partition with no committed offset counts from 0, so everything up to its end
            // counts as unconsumed. Committed 3 and latest 7 report 4 messages
            val consumerGroupOffset = consumerGroupOffsets[partition]?.offset() ?: 0L
            val latestOffset = latestOffsets[partition] ?: 0L
            if (consumerGroupOffset < latestOffset) {
                consoleErrPrintlnWithTag("Partition ${partition.partition()} of ${partition.topic()} has ${latestOffset - consumerGroupOffset} unconsumed messages.")
            }
        }
        adminClient.close()
    }

    private fun fetchCommittedOffsets(adminClient: AdminClient): Map<TopicPartition, OffsetAndMetadata> {
        // With the property unset the broker is not asked and no offsets are returned
        val groupId = System.getProperty(CONSUMER_GROUP_ID) ?: return mutableMapOf()
        return adminClient.listConsumerGroupOffsets(groupId)
            .partitionsToOffsetAndMetadata().get()
    }

    private fun fetchLatestOffsets(
        adminClient: AdminClient,
        partitions: Set<TopicPartition>
    ): Map<TopicPartition, Long> {
        // OffsetSpec.latest() gives the log end offset, the offset the next written message will
        // get
        return adminClient.listOffsets(partitions.associateWith { OffsetSpec.latest() })
            .all().get()
            .mapValues { it.value.offset() }
    }

    private fun fetchConsumerGroupPartitions(adminClient: AdminClient): Set<TopicPartition> {
        val groupId = System.getProperty(CONSUMER_GROUP_ID) ?: return emptySet()
        return adminClient.listConsumerGroupOffsets(groupId)
            .all()
            .get()
            .values
            .flatMap { it.keys }
            .toSet()
    }

    // The committed offsets of a consumer group on the partitions of a topic (none without a group id)
    fun consumerOffsets(groupId: String, topic: String): Map<TopicPartition, Long> {
        // A blank group id returns an empty map without creating an admin client
        if (groupId.isBlank()) return emptyMap()
        val adminClient = AdminClient.create(adminProperties)
        return try {
            adminClient.listConsumerGroupOffsets(groupId).partitionsToOffsetAndMetadata().get()
                .filter { (partition, offset) -> partition.topic() == topic && offset != null }
                .mapValues { (_, offset) -> offset.offset() }
        } finally {
            adminClient.close()
        }
    }

    fun subscribe(topics: List<String>, onMessageReception: (KafkaMessage) -> Unit) {
        // Adapts the string-only callback by dropping the raw bytes
        subscribeWithBytes(topics) { message, _ -> onMessageReception(message) }
    }

    // Hands on each message with its value as raw bytes too (e.g. Avro binary)
    fun subscribeWithBytes(topics: List<String>, onMessageReception: (KafkaMessage, ByteArray) -> Unit) {
        // Returns at once; the callback then runs on the new thread. Each call starts another
        // thread and replaces the reference, so only the newest one can be interrupted by
        // shutdownSubscriber
        subscriberThread = Thread { runSubscriber(this, topics, onMessageReception) }.also(Thread::start)
    }

    // Returns why the message could not be published (known only where its receipt is verified), else null
    fun publishMessage(topic: String, payload: String, headers: Map<String, String> = emptyMap()): Exception? {
        val kafkaMessage = KafkaMessage(topic, payload, headers)
        return sendMessage(kafkaMessage)
    }

    // Publishes an already serialised value (e.g. Avro binary) as bytes
    fun publishBinaryMessage(topic: String, payload: ByteArray, headers: Map<String, String> = emptyMap()) {
        val props = Properties().apply {
            putAll(producerProperties)
            put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.ByteArraySerializer")
        }
        val recordHeaders = headers.map { (key, value) -> RecordHeader(key, value.toByteArray()) }
        // Closing the producer flushes the pending send before returning, but its result is not
        // checked
        KafkaProducer<String, ByteArray>(props).use { producer ->
            producer.send(ProducerRecord(topic, 0, "", payload, recordHeaders))
        }
    }

    fun prettyPrintedMessage(
        payload: String,
        withTimestamp: Boolean = true,
        headers: Map<String, String>
    ): String = buildString {
        // Output starts with a line break. For payload "abc", withTimestamp false and headers
        // {a=b} it is a newline, "Payload: abc", a newline, "Headers: {a=b}"
        append(System.lineSeparator())
        if (withTimestamp) {
            append("Timestamp: ${Instant.now()}")
            append(System.lineSeparator())
        }
        // When parsedJSON throws, the payload is shown unchanged
        val body = try {
            parsedJSON(payload).toStringLiteral()
        } catch (e: Exception) {
            payload
        }
        append("Payload: $body")
        append(System.lineSeparator())
        append("Headers: $headers")
    }

    fun shutdownSubscriber() {
        // Makes the blocking poll throw, which ends the poll loop; does nothing if no subscriber
        // was started
        subscriberThread?.interrupt()
    }

    private fun pollMessages(
        consumer: KafkaConsumer<String, ByteArray>,
        onMessageReceived: (KafkaMessage, ByteArray) -> Unit
    ) {
        // assign() in runSubscriber sets the assignment before this runs, so every assigned
        // partition is read again from its first message, whatever offsets the group has committed
        consumer.assignment().forEach { partition ->
            consumer.seekToBeginning(listOf(partition))
        }
        // The loop ends only through an exception, such as the one raised by an interrupt
        while (true) {
            val records = consumer.poll(Duration.ofMillis(100))
            records.forEach { record ->
                val value = record.value() ?: ByteArray(0)
                try {
                    onMessageReceived(KafkaMessage(record.topic(), String(value, Charsets.UTF_8), extractHeadersAsMap(record.headers())), value)
                } catch (e: Exception) {
                    consoleErrPrintlnWithTag("Error handling the message received on topic ${record.topic()}: ${e.message}")
                }
            }
        }
    }

    private fun sendMessage(message: KafkaMessage): Exception? {
        val props = when (verifyReceipt) {
            true -> verifiedProducerProperties
            false -> producerProperties
        }
        val producer = KafkaProducer<String, String>(props)
        val headers = message.headers.map { (key, value) -> RecordHeader(key, value.toByteArray()) }
        // Written to partition 0 with an empty string key, like publishBinaryMessage
        val record = ProducerRecord(message.topic, 0, "", message.payload, headers)
        var error: Exception? = null

        // close() waits for the send to complete, so the callback has run once use returns
        producer.use {
            when (verifyReceipt) {
                // The callback stores the send error, and since close() waits, it is set before
                // error is returned
                true -> producer.send(record) { m, e -> logSendResult(message, m, e); error = e }
                else -> producer.send(record)
            }
        }
        return error
    }

    companion object {
        private fun runSubscriber(
            client: KafkaClient,
            list: List<String>,
            onMessageReception: (KafkaMessage, ByteArray) -> Unit
        ) {
            // The group id is fixed and offsets are committed automatically, although pollMessages
            // still rewinds every partition on start
            val kafkaConsumerProps: Map<String, Any> = mapOf(
                ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG to StringDeserializer::class.qualifiedName!!,
                ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG to ByteArrayDeserializer::class.qualifiedName!!,
                ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG to client.bootstrapAddress,
                ConsumerConfig.GROUP_ID_CONFIG to "subscriber-test-group",
                ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG to "true"
            )

            val consumer = KafkaConsumer<String, ByteArray>(kafkaConsumerProps)
            // assign() rather than subscribe(), so only partition 0 of each topic is read and the
            // group never rebalances
            consumer.assign(list.map { TopicPartition(it, 0) })

            // Swallows whatever ends the poll loop, an interrupt included, so the consumer is
            // always closed
            runCatching {
                client.pollMessages(consumer, onMessageReception)
            }
            Thread.interrupted() // close() would fail on the interrupt of shutdownSubscriber()
            consumer.close()
        }

        private fun logSendResult(
            message: KafkaMessage,
            metadata: RecordMetadata?,
            e: Exception?
        ) = when (e == null) {
            true -> consoleLogWithTestTag("Message published successfully on topic - ${message.topic}")
            false -> consoleErrPrintlnWithTestTag("Error sending message: ${e?.message}")
        }
    }
}
