/*
 * Drives RalraroKafkaTestBase end to end: a KafkaMockV2 supplies the broker, a background thread
 * plays the application answering order requests, and initializeWith hands the base the mock, the
 * correlation header name, an examples directory, a workflow and the request-to-reply topic map.
 * The test builds the dynamic tests, runs each, then switches the reply status to a number and
 * expects an assertion failure. The two volatile fields are written by the test thread and read by
 * the reply loop, which ends once replying is false.
 */
package io.ralraro.kafka.test

import io.ralraro.kafka.mock.KafkaMockV2
import io.ralraro.kafka.test.config.Workflow
import io.ralraro.kafka.test.junit.RalraroKafkaTestBase
import java.io.File
import java.time.Duration
import java.util.Properties
import kotlin.concurrent.thread
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.kafka.common.serialization.StringSerializer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertDoesNotThrow
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import org.opentest4j.AssertionFailedError

class RalraroKafkaTestBaseTest {
    private val data = "src/test/resources/001-test"
    private val requestTopic = "orders.createOrder.commandRequest"
    private val replyTopic = "orders.createOrder.commandReply"

    /**
     * Put into the reply JSON unquoted, so it carries its own quotes; 42 makes status a number.
     */
    @Volatile private var replyStatus = "\"ACCEPTED\""
    /**
     * Read on every pass of the poll loop; false lets the thread finish so join returns.
     */
    @Volatile private var replying = true

    @Test
    fun `the library test factory makes a test of each example, passes on a good reply and fails on a wrong one`(@TempDir workDir: File) {
        // other tests in this JVM may leave these set
        listOf("EXAMPLES_DIR", "OVERLAY_FILE", "PREFIX_PARAMETERS", "WORKFLOW_FILEPATH").forEach(System::clearProperty)
        // two examples of one request topic, one of them without headers
        val examples = File(workDir, "examples")
        File("$data/examples-v2/create-order.json").copyTo(File(examples, "create-order.json"))
        // Without headers the request may carry no correlationId, and then the reply carries none.
        File(examples, "create-order-no-headers.json").writeText("""{"channel": {"$requestTopic": {"publish": {"message": {"payload": {"id": 11}}}}}}""")
        val mock = KafkaMockV2.fromAsyncAPIFiles(listOf("$data/orders-v2.yaml"), kafkaLogDir = File(workDir, "kafka-logs").path)
        // Topics must exist before the reply thread subscribes and publishes.
        mock.start(29092)
        mock.waitForAllTopicsToBeCreated()
        // Started before the tests run, so it is already polling when the first request arrives.
        val application = thread { replyToOrders() }
        try {
            RalraroKafkaTestBase.initializeWith(
                mock, 5000, "correlationId", examples.path, Workflow.load("$data/workflow.json"), mapOf(requestTopic to replyTopic)
            )

            val tests = RalraroKafkaTestBase().contractTest()
            // One test per example file.
            assertEquals(2, tests.size)
            // Each must complete without throwing while status is ACCEPTED.
            tests.forEach { assertDoesNotThrow { it.executable.execute() } }

            replyStatus = "42"
            // A new instance uses the state set by initializeWith; a numeric status makes the
            // first test throw AssertionFailedError.
            assertThrows<AssertionFailedError> { RalraroKafkaTestBase().contractTest().first().executable.execute() }
        } finally {
            replying = false
            // join waits for the loop to see replying false, at most about one 200 ms poll later,
            // before the broker stops.
            application.join()
            mock.stop(verify = false)
        }
    }

    // The application under test: replies to each order request with the same correlation header
    private fun replyToOrders() {
        val properties = Properties().apply {
            put("bootstrap.servers", "localhost:9092")
            // earliest reset lets the group read requests sent before its partitions were
            // assigned.
            put("group.id", "order-application")
            put("auto.offset.reset", "earliest")
            put("key.deserializer", StringDeserializer::class.java.name)
            put("value.deserializer", StringDeserializer::class.java.name)
            put("key.serializer", StringSerializer::class.java.name)
            put("value.serializer", StringSerializer::class.java.name)
        }
        KafkaConsumer<String, String>(properties).use { consumer ->
            KafkaProducer<String, String>(properties).use { producer ->
                consumer.subscribe(listOf(requestTopic))
                // Each polled request gets one reply, sent with get so it is written before the
                // next poll.
                while (replying) {
                    consumer.poll(Duration.ofMillis(200)).forEach { request ->
                        val reply = ProducerRecord<String, String>(replyTopic, """{"id": 10, "status": $replyStatus}""")
                        // Copies only the last correlationId header, if any, so the reply carries
                        // the request's value.
                        request.headers().lastHeader("correlationId")?.let { reply.headers().add(it) }
                        producer.send(reply).get()
                    }
                }
            }
        }
    }
}
