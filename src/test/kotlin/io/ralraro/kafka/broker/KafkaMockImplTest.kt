/*
 * Starts one in-memory broker and mock for the whole class from two spec files. The tests run in a
 * fixed order because they share its state: the messages sent in the first test are what the
 * second test's expectation counts against. Messages go in and replies come out through plain
 * Kafka string producers and consumers on localhost:9092, while the control API is called over
 * HTTP on port 9999. The contract-test command runs both in process with captured stdout and in a
 * child JVM. After all tests the broker is stopped and its log folder deleted.
 */
package io.ralraro.kafka.broker

import io.ralraro.async.core.ExecutionMode
import io.ralraro.kafka.cli.command.TestCommand
import io.ralraro.kafka.client.KafkaTopicAdmin
import io.ralraro.kafka.mock.KafkaMock
import io.ralraro.kafka.mock.model.Expectation
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.time.Duration
import java.util.Properties
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.kafka.common.serialization.StringSerializer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assumptions.assumeFalse
import org.junit.jupiter.api.Assertions.assertDoesNotThrow
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder

// One in-memory broker and mock (002's virtualize) for the class: the mock, its API, and contract tests against it.
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class KafkaMockImplTest {
    /**
     * Also written into the child JVM's config file by its absolute path, so the child can find it
     * from its temporary folder.
     */
    private val spec = File("src/test/resources/002/order-service.yaml")
    /**
     * Created when the instance is built, which happens once for the class under the per-class
     * lifecycle. It is removed in stopMock.
     */
    private val logDir = Files.createTempDirectory("kafka-logs-002").toFile()
    private lateinit var kafkaMock: KafkaMock

    @BeforeAll
    fun startMock() {
        // Both specs are loaded into the one mock, so the topics of either file are served.
        kafkaMock = KafkaMock.startInMemoryBroker(kafkaLogDir = logDir.path, specFiles = listOf(spec, File("src/test/resources/002/users.yaml")))
    }

    @AfterAll
    fun stopMock() {
        kafkaMock.stop()
        logDir.deleteRecursively()
    }

    @Test
    @Order(1)
    fun `virtualize answers a good request with a reply and reports a bad one`() {
        // The verification at the end must pass although place-order gets two messages, one of
        // which breaks the schema.
        kafkaMock.setExpectations(listOf(Expectation("place-order", 1), Expectation("order-placed", 1)))

        send("place-order", """{"id": 7, "item": "pen", "quantity": 1}""")
        send("place-order", """{"id": "seven"}""")

        // The reply is read from the start of order-placed, so it is found even if it arrived
        // before the consumer was made.
        val reply = awaitReply("order-placed")
        // Spaces are removed first so that the pattern matches whatever spacing the reply uses.
        // Either status is accepted.
        assertTrue(Regex(""""status":"(PLACED|REJECTED)"""").containsMatchIn(reply.replace(" ", "")), reply)

        // user-deleted and user-archived carry the same message schema: each is answered on its own reply channel
        send("user-archived", """{"userId": "u2"}""")
        // The reply must come on the archived channel's own reply topic, not on the one that
        // belongs to user-deleted.
        assertTrue(awaitReply("user-archived-reply").contains("ok"))
        // Gives the mock time to take in the messages before the expectations are checked.
        Thread.sleep(2000)

        val verification = kafkaMock.expectationVerificationResult()
        assertTrue(verification.success, verification.errorMessage)
    }

    @Test
    @Order(2)
    fun `the API takes expectations and reports their verification`() {
        // place-order has had one valid message since test 1, so an expected count of 5 must fail
        // below.
        val posted = http("/_expectations", """{"expectations":[{"topic":"place-order","count":5}]}""")
        assertEquals(200, posted.statusCode())
        assertEquals("Expectations posted successfully!", posted.body())

        val status = http("/_expectations/verification_status")
        assertEquals(200, status.statusCode())
        // The reason gives both the expected count and the count received so far.
        assertTrue(status.body().contains("\"success\":false") && status.body().contains("Expected 5 on topic place-order but received 1."), status.body())

        // A body without an expectations list is refused with 400.
        assertEquals(400, http("/_expectations", """{"topics": 1}""").statusCode())
    }

    @Test
    @Order(3)
    fun `the test command reports a run without specs as a failure`() {
        // Skipped when the working folder holds a ralraro.json or any YAML file, since either
        // could give the command specs to run.
        assumeFalse(File("ralraro.json").exists() || File(".").list()!!.any { it.endsWith(".yaml") })
        val output = ByteArrayOutputStream()
        val console = System.out
        // Output is captured by swapping System.out, with autoflush on so that every print reaches
        // the buffer. The finally block restores it for later tests.
        System.setOut(PrintStream(output, true))
        try {
            TestCommand().apply { brokers = listOf("localhost:9092") }.runContractTests()
        } finally {
            System.setOut(console)
        }

        val printed = output.toString()
        // A run without specs is reported in the printed summary as one failed test.
        assertTrue(printed.contains("FAILED: kafkaContractTests()") && printed.contains("Please provide one or more spec(s)"), printed)
        assertTrue(printed.contains("0 passed, 1 failed"), printed)
    }

    @Test
    @Order(4)
    fun `the test start runs the specs of ralraro_json and prints each outcome and the summary`() {
        val folder = Files.createTempDirectory("test-002").toFile()
        // Both specs are run against the mock still running from startMock: the first must pass,
        // and the confirmed-reply spec must fail on PAYLOAD.status.
        File(folder, "ralraro.json").writeText(
            """{"sources":[{"test":["${spec.absolutePath}","${File("src/test/resources/002/order-service-confirmed-reply.yaml").absolutePath}"]}]}"""
        )
        val java = File(System.getProperty("java.home"), "bin/java").path
        // The child gets the test classpath and the temporary folder as its working folder, which
        // is where it finds ralraro.json.
        val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
            "io.ralraro.kafka.application.RalraroKafkaApplication", "test", "--broker", "localhost:9092")
            .directory(folder).redirectErrorStream(true).start()

        // readText returns only when the child closes its output, so the whole run has been read
        // before waitFor, and the pipe cannot fill while the child writes.
        val printed = process.inputStream.bufferedReader().readText()
        process.waitFor()
        assertTrue(printed.contains("PAYLOAD.status") && printed.contains("1 passed, 1 failed"), printed)
    }

    @Test
    @Order(5)
    fun `creating topics that already exist is no error when their listing fails`() {
        KafkaTopicAdmin("localhost:9092", ExecutionMode.MOCK).use { admin ->
            Thread.currentThread().interrupt() // the listing of the existing topics is interrupted, so all are created
            try {
                // place-order exists since test 1, so this call meets a topic that is already
                // there.
                assertDoesNotThrow { admin.createTopics(listOf("place-order")) }
            } finally {
                // Clears the interrupt flag so that it does not leak into later tests on this
                // thread.
                Thread.interrupted()
            }
        }
    }

    /**
     * Each send makes and closes its own producer. get waits for the broker's acknowledgement, so
     * the message is stored before the method returns.
     */
    private fun send(topic: String, payload: String) {
        val properties = Properties().apply {
            put("bootstrap.servers", "localhost:9092")
            put("key.serializer", StringSerializer::class.java.name)
            put("value.serializer", StringSerializer::class.java.name)
        }
        KafkaProducer<String, String>(properties).use { it.send(ProducerRecord(topic, payload)).get() }
    }

    private fun awaitReply(topic: String): String {
        val properties = Properties().apply {
            put("bootstrap.servers", "localhost:9092")
            put("key.deserializer", StringDeserializer::class.java.name)
            put("value.deserializer", StringDeserializer::class.java.name)
        }
        KafkaConsumer<String, String>(properties).use { consumer ->
            val partition = TopicPartition(topic, 0)
            // Assigning partition 0 and seeking to its beginning reads the topic without a
            // consumer group, including records written before the consumer existed.
            consumer.assign(listOf(partition))
            consumer.seekToBeginning(listOf(partition))
            // Polls up to 50 times for 200 ms each, about 10 seconds, and returns the first
            // record's value from inside use, which still closes the consumer.
            repeat(50) {
                consumer.poll(Duration.ofMillis(200)).firstOrNull()?.let { return it.value() }
            }
        }
        // Reached only when every poll came back empty.
        throw AssertionError("No reply on $topic")
    }

    private fun http(path: String, body: String? = null): HttpResponse<String> {
        // A body makes the request a POST with a JSON content type. Without one, the builder's
        // default GET is sent.
        val request = HttpRequest.newBuilder(URI("http://localhost:9999$path")).apply {
            if (body != null) POST(HttpRequest.BodyPublishers.ofString(body)).header("Content-Type", "application/json")
        }.build()
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString())
    }
}
