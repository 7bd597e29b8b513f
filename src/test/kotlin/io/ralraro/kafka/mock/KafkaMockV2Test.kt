/*
 * Runs one KafkaMockV2, started once in startMock, through the ordered tests 1 to 4, and checks
 * how it sorts received messages into valid and invalid, answers its HTTP expectation and
 * verification API, counts messages from a --test command run and from trigger, and verifies
 * expectations on stop. The ordered tests share the mock's message lists, so each waits for a
 * running total of received messages. The fourth stops the mock and sets stopped so stopMock skips
 * a second stop. Tests without @Order run after those with one and use separate, unstarted mocks
 * from the spec or edited copies, feeding messages to validation directly.
 */
package io.ralraro.kafka.mock

import io.ralraro.async.client.KafkaClient
import io.ralraro.async.mock.KafkaMock
import io.ralraro.async.spec.AsyncApiSpecification
import io.ralraro.kafka.message.KafkaMessage
import io.ralraro.kafka.mock.application.RalraroKafkaCommand
import io.ralraro.kafka.mock.model.Expectation
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import picocli.CommandLine
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files

// One V2 mock (one broker start) shared by the jobs in order; 6 counted messages of the trial limit of 10.
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class KafkaMockV2Test {
    /**
     * Absolute, since it goes to fromAsyncAPIFiles, to the command line and to specWith.
     */
    private val spec = File("src/test/resources/001/kafka-mock/orders.yaml").absolutePath
    private lateinit var mock: KafkaMockV2
    private var stopped = false

    @BeforeAll
    fun startMock() {
        // A fresh temp directory per run for the broker's logs.
        val logDir = Files.createTempDirectory("p1k-kafka-logs").toString()
        // The cast fails the test if the spec doesn't yield the V2 mock.
        mock = KafkaMock.fromAsyncAPIFiles(listOf(spec), kafkaLogDir = logDir) as KafkaMockV2
        mock.start()
    }

    @AfterAll
    fun stopMock() {
        if (!stopped) mock.stop(verify = false)
    }

    /**
     * Polls every 100 ms until valid plus invalid messages reach count or 20 000 ms pass; it
     * returns quietly on timeout and leaves the assertions after it to fail. count is a running
     * total, e.g. 2 after the first test's two publishes, 3 once --test has published its example.
     */
    private fun awaitReceived(count: Int) {
        var waited = 0
        while (mock.validMessages.size + mock.invalidMessages.size < count && waited < 20_000) {
            Thread.sleep(100)
            waited += 100
        }
    }

    @Test
    @Order(1)
    fun `the mock keeps a good message as valid and a bad one as invalid`() {
        // Kafka clients reach the started mock's broker on 9092; the HTTP helpers below use 29092.
        val client = KafkaClient("localhost", 9092)
        client.publishMessage("place-order", """{"id": 1, "item": "pen"}""")
        client.publishMessage("place-order", """{"id": "one"}""")
        awaitReceived(2)

        assertEquals(listOf("""{"id": 1, "item": "pen"}"""), mock.validMessages.map { it.value })
        // Invalid entries wrap the message, hence kafkaMessage.value; a string id fails the
        // schema.
        assertEquals(listOf("""{"id": "one"}"""), mock.invalidMessages.map { it.kafkaMessage.value })
    }

    @Test
    @Order(2)
    fun `the API saves expectations, verifies them and finds a received message`() {
        val saved = post("/_expectations", """[{"topic": "place-order", "count": 1}]""")
        // A spec topic gives 200 with this text; a topic not in the spec gives 400.
        assertEquals(200 to "Expectations saved successfully", saved)
        assertEquals(400, post("/_expectations", """[{"topic": "no-such-topic", "count": 1}]""").first)

        val status = get("/_expectations/verification_status")
        // The one valid place-order message from the first test already meets the count of 1.
        assertTrue(status.second.contains("\"success\":true"), status.second)

        // The value is the first test's exact string, escaped inside JSON, and the null key
        // matches that message's absent key.
        val received = post("/_verifications", """{"topic": "place-order", "key": null, "value": "{\"id\": 1, \"item\": \"pen\"}"}""")
        assertEquals(200 to """{"received":true}""", received)
    }

    @Test
    @Order(3)
    fun `--test publishes the spec's example`() {
        // Runs against the mock's broker on 9092; the published example is the third message
        // awaited below.
        CommandLine(RalraroKafkaCommand()).execute("--test", "--specification", spec, "--bootstrap", "localhost:9092")
        awaitReceived(3)

        assertTrue(mock.validMessages.any { it.value.contains("book") }, mock.validMessages.toString())
    }

    @Test
    @Order(4)
    fun `a triggered message is published and the expectations are verified`() {
        // Each string wraps a payload; results pair each message with its validation, true for id
        // 2 with item cup, false for a boolean id.
        val triggered = mock.trigger("place-order", listOf("""{"payload": {"id": 2, "item": "cup"}}""", """{"payload": {"id": true}}"""))
        assertEquals(listOf(true, false), triggered.messageValidationResults.map { it.first.isSuccess() })
        awaitReceived(4)

        // Three valid place-order messages are expected: pen, the --test example and cup.
        mock.setExpectations(listOf(Expectation("place-order", 3)))
        // Waits up to 10 000 ms for verification and returns its result; stopped is set at once so
        // stopMock does nothing.
        val result = mock.stop(verify = true, verifyTimeoutInMilliSeconds = 10_000)
        stopped = true

        assertTrue(result.success, result.errors.toString())
    }

    @Test
    fun `a 2_x spec whose info version is 3_0_0 goes to the V2 mock`() {
        val spec300 = specWith("  version: 1.0.0", "  version: 3.0.0")

        // The result is still a KafkaMockV2 though the version line reads 3.0.0.
        assertTrue(KafkaMock.fromAsyncAPIFiles(listOf(spec300), kafkaLogDir = Files.createTempDirectory("p1k-kafka-logs").toString()) is KafkaMockV2)
    }

    @Test
    fun `a channel with two unset parameters in a row becomes a topic with single dots`() {
        // The leading newline makes the match hit only the channel key line, which gains two
        // parameters.
        val dotted = specWith("\n  place-order:", "\n  'orders.{region}.{tier}.place-order':")

        // With no values, both parameters and their dots drop out, giving orders.place-order; the
        // mock's topics and the feature's parameterized channel patterns must agree.
        assertTrue(KafkaMockV2.fromAsyncAPIFiles(listOf(dotted)).topicsInSpecs.contains("orders.place-order"))
        val feature = AsyncApiSpecification.fromFile(dotted).toAsyncFeature().parameterizeChannelPatterns(emptyList()).single()
        assertTrue(feature.channelPatterns.containsKey("orders.place-order"), feature.channelPatterns.keys.toString())
    }

    @Test
    fun `the start returns exit code 1 for a spec it cannot load`() {
        // missing.yaml, beside the real spec, doesn't exist, so execute returns exit code 1.
        assertEquals(1, CommandLine(RalraroKafkaCommand()).execute("--specification", File(spec).resolveSibling("missing.yaml").path))
    }

    @Test
    fun `a channel parameter may reference a component schema, and a nullable field stays nullable in each channel of its message`() {
        // region eu fills the channel parameter, whose allowed values come from a referenced
        // component schema, giving topic eu.order-events.
        val regional = KafkaMockV2.fromAsyncAPIFiles(listOf("src/test/resources/core/regional-orders.yaml"), parameters = listOf(mapOf("region" to "eu")))
        // Validated and stored directly, with no broker; a null note must pass as the field is
        // nullable.
        regional.validateMessageSchemaAndStoreIfValid(KafkaMessage("order-audit", null, """{"id": 1, "note": null}"""))

        assertTrue(regional.topicsInSpecs.contains("eu.order-events"), regional.topicsInSpecs.toString())
        assertEquals(1, regional.validMessages.size, regional.invalidMessages.toString())
    }

    @Test
    fun `a typed field with a const takes only the const`() {
        val regional = KafkaMockV2.fromAsyncAPIFiles(listOf("src/test/resources/core/regional-orders.yaml"))
        regional.validateMessageSchemaAndStoreIfValid(KafkaMessage("order-audit", null, """{"id": 1, "note": null, "source": "web"}"""))
        regional.validateMessageSchemaAndStoreIfValid(KafkaMessage("order-audit", null, """{"id": 2, "note": null, "source": "app"}"""))

        // web, the const, is valid; app is invalid.
        assertEquals(listOf(1, 1), listOf(regional.validMessages.size, regional.invalidMessages.size))
    }

    /**
     * Copies the spec into a new temp directory with one text replacement and returns the copy's
     * path; text missing from the spec leaves the copy unchanged.
     */
    private fun specWith(text: String, replacement: String): String =
        File(Files.createTempDirectory("p1k-spec").toFile(), "orders.yaml").apply {
            writeText(File(spec).readText().replace(text, replacement))
        }.path

    private val http = HttpClient.newHttpClient()

    private fun post(path: String, body: String): Pair<Int, String> =
        send(HttpRequest.newBuilder(URI("http://localhost:29092$path")).header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body)).build())

    private fun get(path: String): Pair<Int, String> =
        send(HttpRequest.newBuilder(URI("http://localhost:29092$path")).GET().build())

    /**
     * Pairs status and body so one assertEquals checks both.
     */
    private fun send(request: HttpRequest): Pair<Int, String> =
        http.send(request, HttpResponse.BodyHandlers.ofString()).let { it.statusCode() to it.body() }
}
