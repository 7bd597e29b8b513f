/*
 * Drives the HTTP control servers of both mock generations over real sockets. Each test builds a
 * mock from an AsyncAPI file, starts a server on a free port and feeds messages straight into the
 * mock rather than through a broker. It then compares exact status codes and JSON bodies. Order
 * inside a test matters: expectations are saved before messages arrive, and each verification
 * reads only the messages stored so far. Every server is stopped in a finally block, so a failed
 * assertion does not leave its port bound.
 */
package io.ralraro.kafka

import io.ralraro.kafka.async.scenarios.contracts.EmbeddedKafka
import io.ralraro.kafka.avro.pattern.AvroPattern
import io.ralraro.kafka.httpserver.ApiServer
import io.ralraro.kafka.message.EmbeddedKafkaMock
import io.ralraro.kafka.message.KafkaMessage
import io.ralraro.kafka.message.findFreePort
import org.apache.avro.SchemaParser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

// The mock's HTTP control API (--mock-server-api-port): v2 ApiServer and v3 ApiServerV3.
class ApiServerTest {
    /**
     * One client serves every request. send sets a JSON content type on every call, even on a GET
     * without a body.
     */
    private val client = HttpClient.newHttpClient()

    /**
     * Returns the status and the body as a pair, so one assertion can compare both, e.g. 200 to
     * the exact JSON text. A null body sends none, which the GET calls rely on.
     */
    private fun send(port: Int, method: String, path: String, body: String? = null): Pair<Int, String> {
        val request = HttpRequest.newBuilder(URI("http://localhost:$port$path"))
            .header("Content-Type", "application/json")
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
            .build()
        val response = client.send(request, HttpResponse.BodyHandlers.ofString())
        return response.statusCode() to response.body()
    }

    @Test
    fun `the v2 API saves expectations, verifies them and matches posted messages`() {
        val mock = KafkaMock.fromAsyncAPIFiles(listOf("src/test/resources/003/orders-v2.yaml")) as EmbeddedKafkaMock
        val port = findFreePort("api")
        val server = ApiServer(mock, port).also { it.start() }
        try {
            // A topic that the spec does not declare is refused with 400.
            assertEquals(400, send(port, "POST", "/_expectations", """[{"topic": "unknown", "count": 1}]""").first)
            assertEquals(200 to "Expectations saved successfully", send(port, "POST", "/_expectations", """[{"topic": "place-order", "count": 1}]"""))

            // Before any message has arrived the check fails, and its reason names both the count
            // and the topic.
            assertEquals(200 to """{"success":false,"errors":["Expected 1 message on topic: place-order, but did not receive any message"]}""", send(port, "GET", "/_expectations/verification_status"))

            // The second message has a string id, so the mock keeps one valid and one invalid
            // message. The pair 1 to 1 checks both lists in a single assertion.
            mock.validateAndStore(KafkaMessage("place-order", null, """{"id": 1, "item": "pen"}"""))
            mock.validateAndStore(KafkaMessage("place-order", null, """{"id": "one"}"""))
            assertEquals(1 to 1, mock.getValidMessages().size to mock.getInvalidMessages().size)
            // The check passes with an expected count of 1 even though two messages came in, one
            // of them invalid.
            assertEquals(200 to """{"success":true,"errors":[]}""", send(port, "POST", "/_expectations/verifications"))
            // With a count of 2 on the same topic, the invalid message does not fill the gap, and
            // the reason names both the valid and the invalid count.
            send(port, "POST", "/_expectations", """[{"topic": "place-order", "count": 2}]""")
            assertTrue(send(port, "GET", "/_expectations/verification_status").second.contains("received 1 message with valid schema and 1 message with invalid schema"))
            // The posted value is compared by content with what the mock received: the pen order
            // with id 1 was received, while the cup order with id 2 never was.
            assertEquals(200 to """{"received":true}""", send(port, "POST", "/_verifications", """{"topic": "place-order", "key": null, "value": "{\"id\": 1, \"item\": \"pen\"}"}"""))
            assertEquals(200 to """{"received":false}""", send(port, "POST", "/_verifications", """{"topic": "place-order", "key": null, "value": "{\"id\": 2, \"item\": \"cup\"}"}"""))
        } finally {
            server.stop()
        }
    }

    @Test
    fun `the v3 API saves expectations with ignored topics and verifies them`() {
        // The cast fails if the factory builds another kind of mock for this 3.0 file.
        val mock = KafkaMock.fromAsyncAPIFiles(listOf("src/test/resources/003/orders-v3.yaml")) as EmbeddedKafka
        val port = findFreePort("api")
        val server = ApiServerV3(mock, port).also { it.start() }
        try {
            // refund-requests: an operation of the spec without examples
            assertEquals(200, send(port, "POST", "/_expectations", """{"expectations": [{"topic": "refund-requests", "count": 1}]}""").first)
            // Unlike the v2 body, which is a bare list, the v3 body is an object, with an optional
            // list of topics beside the expectations.
            val expectations = """{"expectations": [{"topic": "new-orders", "count": 1}], "topicsToIgnore": ["wip-orders"]}"""
            assertEquals(200 to "Expectations saved successfully", send(port, "POST", "/_expectations", expectations))

            // Each call stores its message as valid or invalid. The wip-orders message is valid,
            // and the string id makes the third one invalid, for which the call returns null.
            mock.deserializeMessage(KafkaMessage("new-orders", null, """{"id": 10, "item": "book"}"""), null)
            mock.deserializeMessage(KafkaMessage("wip-orders", null, """{"id": 10, "status": "DONE"}"""), null)
            assertNull(mock.deserializeMessage(KafkaMessage("new-orders", null, """{"id": "ten"}"""), null))
            assertEquals(2 to 1, mock.getValidMessages().size to mock.getInvalidMessages().size)
            // The earlier refund-requests expectation no longer takes part: the status succeeds
            // although no refund message was sent, and new-orders got its one valid message.
            assertEquals(200 to """{"success":true,"errors":[]}""", send(port, "GET", "/_expectations/verification_status"))
            assertEquals(200 to """{"received":true}""", send(port, "POST", "/_verifications", """{"topic": "new-orders", "key": null, "value": "{\"id\": 10, \"item\": \"book\"}"}"""))
        } finally {
            server.stop()
        }
        // The stop result is read after the server is down. The test only needs one of its errors
        // to mention a license.
        val result = mock.stop(false, 0)
        assertTrue(result.errors.any { it.contains("license") }, "errors: ${result.errors}")
    }

    @Test
    fun `the v3 API finds a message that came in Avro by its decoded value`() {
        // This spec describes an Avro payload. The .avsc file is parsed separately so that the
        // test can build the bytes as a producer would.
        val mock = KafkaMock.fromAsyncAPIFiles(listOf("src/test/resources/003-test/avro/orders-avro.yaml")) as EmbeddedKafka
        val schema = SchemaParser().parse(File("src/test/resources/003-test/avro/place-order.avsc")).mainSchema()
        val lamp = """{"id": 50, "item": "lamp"}"""
        // As a schema-registry serialiser writes it (magic byte, schema id)
        val bytes = byteArrayOf(0, 0, 0, 0, 1) + AvroPattern.serialize(lamp, schema)
        val port = findFreePort("api")
        val server = ApiServerV3(mock, port).also { it.start() }
        try {
            // The raw bytes go in beside a String view of them. The mock must decode the Avro
            // content, so that the stored value can later be compared as JSON.
            mock.deserializeMessage(KafkaMessage("avro-place-order", null, String(bytes)), bytes)
            // The posted value is the lamp order as JSON, not in its binary form, so true means
            // that the mock matched the decoded value.
            assertEquals(200 to """{"received":true}""", send(port, "POST", "/_verifications", """{"topic": "avro-place-order", "key": null, "value": "{\"id\": 50, \"item\": \"lamp\"}"}"""))
        } finally {
            server.stop()
        }
    }
}
