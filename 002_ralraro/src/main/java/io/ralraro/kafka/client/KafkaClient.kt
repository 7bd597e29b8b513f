/*
 * Wraps Kafka consumers and producers for sending and receiving messages. Each `subscribe` call
 * starts one background thread. That thread assigns every partition of the given topics,
 * optionally rewinds them, then polls in a loop. Each record goes to a callback and is also kept
 * in a shared list, which `getRecordsByTopic` later turns into messages grouped by topic.
 * `subscribe` waits until the thread has finished its setup, `stopSubscribers` interrupts and
 * joins the threads, and `publish` sends one record synchronously and then closes its producer.
 * Both shared lists are guarded by synchronizing on the list itself.
 */
package io.ralraro.kafka.client

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.asString
import io.ralraro.async.core.internal.message.PayloadParser
import io.ralraro.async.core.internal.message.AsyncMessage
import io.ralraro.async.core.constants.newLine
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.debugLogWithTag
import io.ralraro.async.core.constants.read
import io.ralraro.async.core.withTag
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.BinaryValue
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.clients.producer.RecordMetadata
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.header.Headers

class KafkaClient(private val executionMode: ExecutionMode) {

    companion object {
        fun parseAvailableServers(mode: ExecutionMode): Set<String> {
            // Entries are split on commas, blank ones are dropped and duplicates collapse, with no
            // trimming: "a,,b,a" gives {a, b}, but "a, b" keeps " b" with its space.
            val servers = read("AVAILABLE_SERVERS").split(",").filter { it.isNotBlank() }.toSet()

            if (servers.isEmpty()) {
                throw ContractException(
                    withTag(
                        "Available servers cannot be empty. Please provide at least one as environment " +
                                "variable or system property with name AVAILABLE_SERVERS.",
                        mode
                    )
                )
            }

            return servers
        }

        fun parseAvailableProtocols(mode: ExecutionMode): Set<String> {
            val protocols = read("AVAILABLE_PROTOCOLS").split(",").filter { it.isNotBlank() }.toSet()

            if (protocols.isEmpty()) {
                throw ContractException(
                    withTag(
                        "Available protocols cannot be empty. Please provide at least one as environment " +
                                "variable or system property with name AVAILABLE_PROTOCOLS.",
                        mode
                    )
                )
            }

            return protocols
        }

        /**
         * Null or empty bytes give an empty string instead of a parse. Other bytes are read as
         * JSON into maps, lists, strings, numbers or booleans, and bytes that are not valid JSON
         * make Jackson throw.
         */
        fun deserialize(bytes: ByteArray?): Any {
            return if (bytes == null || bytes.isEmpty()) "" else ObjectMapper().readValue(bytes, Any::class.java)
        }
    }

    /**
     * Threads are only ever appended here, so `stopSubscribers` also reaches threads that have
     * already ended.
     */
    private val subscriberThreads = mutableListOf<Thread>()

    /**
     * Every record polled by any subscriber thread, kept in poll order; the class only appends to
     * it.
     */
    private val consumedRecords = mutableListOf<ConsumerRecord<String, ByteArray>>()

    fun subscribe(
        consumer: KafkaConsumer<String, ByteArray>,
        topics: List<String>,
        rewind: Boolean = false,
        onMessage: (AsyncMessage) -> Unit
    ) {
        consoleLogWithTag("Subscribing to the topics: '${topics.joinToString(",")}'...", executionMode)

        val latch = CountDownLatch(1)
        val thread = Thread {
            runSubscriberThread(consumer, topics, rewind, onMessage, latch)
        }
        thread.start()

        // Returns once the thread counts down or after 10 seconds. The result is ignored, so if
        // setup is slow or fails, `subscribe` still returns normally and does not see the thread's
        // exception.
        latch.await(10, TimeUnit.SECONDS)

        synchronized(subscriberThreads) {
            subscriberThreads.add(thread)
        }
    }

    fun stopSubscribers() {
        synchronized(subscriberThreads) {
            subscriberThreads.forEach { it.interrupt() }
            // Each join waits at most one second, so a thread that does not react to the interrupt
            // can outlive this call.
            subscriberThreads.forEach { it.join(1000) }
        }
    }

    fun <T> publish(topic: String, record: ProducerRecord<String, T> , producer: KafkaProducer<String, T>) {
        try {
            // `get()` blocks until the broker acknowledges the record or the send fails. The
            // callback runs first and logs the outcome.
            producer.send(record) { metadata, e -> logSendResult(topic, metadata, e) }.get()
        } catch (e: Throwable) {
            consoleLogWithTag("Failed to send the message on the topic '$topic': ${e.message}")
            throw e
        } finally {
            // Runs on success and on failure alike, so the producer passed in cannot be used again
            // after this call.
            producer.flush()
            producer.close()
        }
    }

    fun getRecordsByTopic(): Map<String, List<AsyncMessage>> {
        // The messages are rebuilt from the raw records on each call, so every call returns fresh
        // lists in poll order per topic.
        return synchronized(consumedRecords) {
            val recordsByTopic = mutableMapOf<String, MutableList<AsyncMessage>>()
            consumedRecords.forEach { cr ->
                val topic = cr.topic()
                val record = AsyncMessage(
                    headers = headersToMap(cr.headers()),
                    payload = PayloadParser.parse(deserialize(cr.value()).asString()),
                    topic = topic
                )
                recordsByTopic.getOrPut(topic) { mutableListOf() }.add(record)
            }
            recordsByTopic
        }
    }

    private fun runSubscriber(
        consumer: KafkaConsumer<String, ByteArray>,
        topics: List<String>,
        rewind: Boolean,
        onMessage: (AsyncMessage) -> Unit,
        latch: CountDownLatch
    ) {
        val partitions = mutableListOf<TopicPartition>()
        topics.forEach { topic ->
            partitions.addAll(fetchPartitions(topic, consumer))
        }
        // Manual assignment fixes the partition set at start; partitions added to a topic later
        // are not picked up.
        consumer.assign(partitions)

        if (rewind) rewindToBeginning(consumer)
        // Commits the starting positions, after any rewind, before `subscribe` is allowed to
        // return.
        consumer.commitSync()

        latch.countDown()

        consoleLogWithTag(
            "Subscriber started listening to ${topics.joinToString(", ") { "'$it'" }}",
            executionMode
        )

        while (true) {
            val records = consumer.poll(Duration.ofMillis(100))
            if (records.isEmpty) {
                // If the thread is interrupted, `sleep` throws `InterruptedException`, and
                // `runSubscriberThread` catches it to end the loop.
                Thread.sleep(100) // avoid busy-spin if there are no records
                continue
            }

            for (record in records) {
                synchronized(consumedRecords) {
                    consumedRecords.add(record)
                }
                onMessage(
                    AsyncMessage.create(
                        record.topic(),
                        headersToMap(record.headers()),
                        BinaryValue(record.value())
                    )
                )
                // Offsets are committed after every single record, not once per batch.
                consumer.commitSync()
                // In TEST mode the thread ends after the first record, and any other records from
                // the same poll are not delivered.
                if (executionMode == ExecutionMode.TEST) return
            }
        }
    }

    private fun runSubscriberThread(
        consumer: KafkaConsumer<String, ByteArray>,
        topics: List<String>,
        rewind: Boolean,
        onMessage: (AsyncMessage) -> Unit,
        latch: CountDownLatch
    ) {
        try {
            runSubscriber(consumer, topics, rewind, onMessage, latch)
        } catch (e: InterruptedException) {
            debugLogWithTag(
                "The subscriber thread is interrupted. Shutting down the subscriber..",
                executionMode
            )
        } catch (e: Throwable) {
            // An interrupt can also arrive wrapped in another exception; when its cause is
            // `InterruptedException`, it is treated as a normal shutdown.
            if (e.cause is InterruptedException) {
                debugLogWithTag(
                    "The subscriber thread is interrupted. Shutting down the subscriber..",
                    executionMode
                )
                return
            }

            consoleLogWithTag(
                "Failed to subscribe to the topics '${topics.joinToString(",")}':${newLine}${e.message}",
                executionMode
            )
            consoleLogWithTag(
                "Ensure that kafka broker is running on the specified broker server urls.",
                executionMode
            )

            // The rethrow happens on the subscriber thread and ends it; the caller of `subscribe`
            // never receives it.
            throw e
        }
    }

    private fun fetchPartitions(
        topic: String,
        consumer: KafkaConsumer<String, ByteArray>
    ): List<TopicPartition> {
        val attempts = 3
        repeat(attempts) { attempt ->
            try {
                consoleLogWithTag("Attempt ${attempt + 1}: Fetching partitions for '$topic'...", executionMode)
                // This `return` leaves `fetchPartitions` itself, because `repeat` is inline. A
                // null result yields an empty list with no retry; only exceptions are retried. The
                // back-off is 100, 200 and 300 ms, and the third sleep happens before giving up.
                return consumer.partitionsFor(topic, Duration.ofSeconds(5))?.map { TopicPartition(it.topic(), it.partition()) } ?: emptyList()
            } catch (e: Exception) {
                consoleLogWithTag("Attempt ${attempt + 1}: Error fetching partitions for '$topic': ${e.message}", executionMode)
                Thread.sleep(100L * (attempt + 1))
            }
        }

        consoleLogWithTag("Failed to fetch partitions for '$topic' after $attempts attempts", executionMode)
        throw ContractException(withTag("No partitions found for topic: $topic", executionMode))
    }

    private fun rewindToBeginning(consumer: KafkaConsumer<String, ByteArray>) {
        // `seekToBeginning` is lazy; the new positions take effect at the next poll or position
        // lookup, which here is `commitSync`.
        consumer.assignment().forEach { partition -> consumer.seekToBeginning(listOf(partition)) }
    }

    private fun headersToMap(headers: Headers): Map<String, Any> {
        // Headers that do not exist give an empty map.
        if (!headers.iterator().hasNext()) return emptyMap()

        // A header is dropped if its key or value is null, or if reading either one throws. When
        // keys repeat, `associate` keeps the last value.
        return headers
            .filter { runCatching { it.key() != null && it.value() != null }.getOrDefault(false) }
            .associate { it.key() to deserialize(it.value()) }
    }

    private fun logSendResult(topic: String, metadata: RecordMetadata?, e: Exception?) {
        if (e != null) {
            val msg = "Some error occurred while sending the message: ${e.message ?: ""}"
            consoleLogWithTag(msg, executionMode)
            // This throws inside the producer callback, after the failure has been logged.
            throw ContractException(withTag(msg, executionMode))
        }

        consoleLogWithTag("Message published successfully on topic '${topic}'", executionMode)
    }
}
