/*
 * Tests a Kafka mock built from an AsyncAPI 3 spec, end to end, against a broker on
 * localhost:9092. It covers the mock's reply to a request that matches an example and its HTTP API
 * for expectations and verifications. It also covers how the 2.x request-reply executor behaves
 * against the mock. startMock builds the mock from orders-v3.yaml with a fresh temporary log
 * directory, waits for its topics, and sets the broker address as system properties. stopMock
 * stops the mock without verifying.
 */
package io.ralraro.async.v3

import io.ralraro.async.client.KafkaClient
import io.ralraro.async.executor.RequestReplyAsyncTestExecutor
import io.ralraro.async.executor.AsyncTestExecutor
import io.ralraro.async.mock.KafkaMock
import io.ralraro.async.models.ContractTestResult
import io.ralraro.async.models.KafkaMessage
import io.ralraro.async.models.OperationType
import io.ralraro.async.v3.mock.KafkaMockV3
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder

// One V3 mock (one broker start) serves every test here. The mock counts every message it consumes against its
// trial limit of 10: these tests use 7 (3 + 2 + 2), so they run in order.
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class KafkaMockV3Test {
    /**
     * Port of the mock's HTTP API, separate from the broker port 9092 that the client publishes
     * to.
     */
    private val apiServerPort = 29092
    private lateinit var mock: KafkaMockV3
    /**
     * Publishes straight to the broker, so the mock receives these messages as it would from any
     * producer.
     */
    private val client = KafkaClient("localhost", 9092)

    private fun spec(name: String) = javaClass.getResource("/001-async/$name")!!.path

    @BeforeAll
    fun startMock() {
        // A new temporary directory per run, so this broker starts without the logs of an earlier
        // run.
        val kafkaLogDir = Files.createTempDirectory("p1a-kafka-logs").toString()
        // The cast expects fromAsyncAPIFiles to return a KafkaMockV3 for this spec, and throws
        // ClassCastException otherwise.
        mock = KafkaMock.fromAsyncAPIFiles(listOf(spec("orders-v3.yaml")), kafkaLogDir = kafkaLogDir) as KafkaMockV3
        mock.start(apiServerPort)
        // Blocks until the topics exist, so no test publishes to a topic that is not yet created.
        mock.waitForAllTopicsToBeCreated()
        // Broker address for code that looks it up through these system properties, set only once
        // the mock is running.
        System.setProperty("KAFKA_HOST", "localhost")
        System.setProperty("KAFKA_PORT", "9092")
    }

    @AfterAll
    fun stopMock() {
        mock.stop(verify = false)
    }

    @Test
    @Order(1)
    fun `the v3 mock answers a request equal to an example and tells good messages from bad`() {
        // The first request has a string id and should count as invalid; the second should get a
        // reply on order-placed.
        client.publishMessage("place-order", """{"id": "ten"}""")
        client.publishMessage("place-order", """{"id": 10, "item": "book"}""")

        // Waits at most 15 seconds; if no reply comes, the assertions below report it, not this
        // line.
        awaitUntil { mock.validMessages.any { it.topic == "order-placed" } }

        // Only the valid request is kept among the valid place-order messages.
        assertEquals(listOf("""{"id": 10, "item": "book"}"""), mock.validMessages.filter { it.topic == "place-order" }.map { it.value })
        // Spaces are removed so the check does not depend on how the reply is formatted.
        assertEquals("""{"id":10,"status":"PLACED"}""", mock.validMessages.single { it.topic == "order-placed" }.value.replace(" ", ""))
        assertEquals(listOf("""{"id": "ten"}"""), mock.invalidMessages.map { it.kafkaMessage.value })
    }

    @Test
    @Order(2)
    fun `the v3 api saves expectations, verifies a received message and reports the verification`() {
        // A topic that the spec does not define is refused with status 400.
        val unknownTopic = post("/_expectations", """[{"topic": "unknown-topic", "count": 1}]""")
        assertEquals(400, unknownTopic.statusCode())

        val saved = post("/_expectations", """[{"topic": "place-order", "count": 1}, {"topic": "order-placed", "count": 1}]""")
        assertEquals("Expectations saved successfully", saved.body())

        // The message value is the JSON request as a string, so its inner quotes are escaped.
        val received = post("/_verifications", """{"topic": "place-order", "key": null, "value": "{\"id\": 10, \"item\": \"book\"}", "headers": {}}""")
        assertEquals("""{"received":true}""", received.body())

        val status = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI("http://localhost:$apiServerPort/_expectations/verification_status")).GET().build(),
            HttpResponse.BodyHandlers.ofString()
        )
        // The body is searched as text for a success flag set to true, and the whole body is shown
        // on failure.
        assertTrue(status.body().contains(""""success":true"""), status.body())
    }

    @Test
    @Order(3)
    fun `the 2_x executor passes on the reply of the v3 mock`() {
        // orders-v2.yaml yields one contract test here, so single() fails on any other count.
        val results = runContractTests(RequestReplyAsyncTestExecutor.fromAsyncAPIFiles(listOf(spec("orders-v2.yaml")), 5000))
        assertTrue(results.single().isSuccess, results.single().consolidatedResultError())
    }

    @Test
    @Order(4)
    fun `the 2_x executor reports a message the broker refuses as not sent`() {
        val executor = RequestReplyAsyncTestExecutor.fromAsyncAPIFiles(listOf(spec("orders-v2.yaml")), 5000)

        // a channel named like a path is no legal Kafka topic name
        val result = executor.sendMessage("orders/placed", OperationType.PUBLISH, KafkaMessage("orders/placed", """{"id": 11, "item": "pen"}"""))

        // The refused send shows up as a result with success false rather than as an exception.
        assertFalse(result.success)
    }

    /**
     * toList runs every test before finally stops the executor, and stop runs even when a test
     * throws.
     */
    private fun runContractTests(executor: AsyncTestExecutor): List<ContractTestResult> {
        executor.start()
        try {
            return executor.generateContractTests().map { it.execute(executor) }.toList()
        } finally {
            executor.stop(false)
        }
    }

    /**
     * Uses a new HttpClient for each call and posts a JSON body to the mock's API port.
     */
    private fun post(path: String, body: String): HttpResponse<String> =
        HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI("http://localhost:$apiServerPort$path"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(),
            HttpResponse.BodyHandlers.ofString()
        )

    private fun awaitUntil(condition: () -> Boolean) {
        // Checks every 100 ms for up to 15 seconds and returns quietly on timeout, leaving the
        // check to the caller's assertions.
        val deadline = System.currentTimeMillis() + 15000
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(100)
    }
}
