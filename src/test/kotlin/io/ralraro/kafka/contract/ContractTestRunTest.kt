/*
 * Runs generated contract-test scenarios against a small application on an in-process broker
 * shared by the whole class. The ordered tests depend on each other: tests 1 to 4 add their
 * results to RalraroKafkaContractTest's shared list, and test 5 writes the report from that list.
 * The application answers each request topic on its reply topic, with a well-formed reply for
 * place and order requests and a reply with a string id for cancels, so the order specs yield one
 * passing and one failing scenario each. Tests without an order run after the ordered ones and
 * cover single pieces: header matching, triggered scenarios, report escaping, Avro nullable fields
 * and refused topic names.
 */
package io.ralraro.kafka.contract

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.client.KafkaClient
import io.ralraro.kafka.RalraroKafkaContractTest
import io.ralraro.kafka.async.scenarios.quoting.KafkaTestClient
import io.ralraro.kafka.avro.pattern.AvroPattern
import io.ralraro.kafka.example.KafkaMessage
import io.ralraro.kafka.example.OperationType
import io.ralraro.kafka.exchange.KafkaMessageScenario
import io.ralraro.kafka.messagecount.KafkaSession
import io.ralraro.kafka.messagecount.TopicHandler
import io.ralraro.kafka.report.html.HtmlReportWriter
import io.ralraro.kafka.test.reports.models.ReportMetadata
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.apache.avro.SchemaParser
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import org.junit.jupiter.api.io.TempDir

// The scenarios of the contract tests run against an application on an in-process broker, behind the licence check
// that RalraroKafkaContractTest makes before each test; their results then make the report.
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class ContractTestRunTest {
    private val resources = "src/test/resources/003-test"
    /**
     * Started when the instance is built, before BeforeAll runs, because the application below
     * needs its port.
     */
    private val broker = InProcessBroker()
    /**
     * Reply builders by id: accepted gives a numeric id and a status, while malformed gives only
     * the id as a string, e.g. 7 gives {"id": "7"}.
     */
    private val accepted = { id: Int -> """{"id": $id, "status": "ACCEPTED"}""" }
    private val malformed = { id: Int -> """{"id": "$id"}""" }
    /**
     * Maps each request topic to its reply topic and reply builder. The application keeps
     * answering until stopBroker shuts its subscriber down.
     */
    private val application = broker.startApplication(
        mapOf(
            "place-order" to ("order-accepted" to accepted),
            "cancel-order" to ("order-cancelled" to malformed),
            "order-request" to ("order-reply" to accepted),
            "cancel-request" to ("cancel-reply" to malformed)
        )
    )

    @BeforeAll
    fun pointAtBroker() {
        // Scenarios find the broker through these properties. PREFIX_PARAMETERS is cleared so that
        // parameter rows left by another test class do not apply here.
        System.setProperty("KAFKA_HOST", "localhost")
        System.setProperty("KAFKA_PORT", broker.port.toString())
        System.clearProperty("PREFIX_PARAMETERS")
    }

    @AfterAll
    fun stopBroker() {
        application.shutdownSubscriber()
        broker.close()
    }

    // Runs each scenario as RalraroKafkaContractTest does after the licence check; results by example name
    private fun runScenarios(handler: TopicHandler): Map<String, Boolean> = handler.generateContractTests().toList().associate { scenario ->
        handler.reset()
        // The handler is reset before each scenario and stopped after it, so messages read for one
        // scenario are not seen by the next.
        val result = scenario.execute(handler)
        handler.stop(false)
        // Added to the shared list that generateReportArtifacts reads in test 5.
        RalraroKafkaContractTest.testResults.add(result)
        // The key is the text of describe before its first colon, an example name such as
        // PLACE_BOOK_ORDER.
        scenario.describe().substringBefore(":") to result.isSuccess
    }

    @Test
    @Order(1)
    fun `a 3_0_0 spec is tested with inline and external examples, passing on a valid reply and failing on a wrong one`() {
        // Scenarios come from the inline examples and from the example files in this folder.
        System.setProperty("EXAMPLES_DIR", "$resources/v3-examples")

        val results = runScenarios(KafkaTestClient.create(listOf("$resources/orders-v3.yaml"), timeoutMs = 3000))

        // CANCEL_ORDER fails because the application's cancel reply carries a string id.
        assertThat(results).isEqualTo(mapOf("PLACE_BOOK_ORDER" to true, "CANCEL_ORDER" to false))
    }

    @Test
    @Order(2)
    fun `a 2_x spec is tested with its inline examples, passing on the expected reply and failing on a wrong one`() {
        // Overwrites the folder set in test 1, so its example files are not read for this 2.x
        // spec.
        System.setProperty("EXAMPLES_DIR", "")

        val results = runScenarios(KafkaSession.create(listOf("$resources/orders-v2.yaml"), timeoutInMilliseconds = 3000))

        assertThat(results).isEqualTo(mapOf("PLACE_BOOK_ORDER" to true, "CANCEL_ORDER" to false))
    }

    @Test
    @Order(3)
    fun `Avro requests are published as binary and binary Avro replies are read`() {
        System.setProperty("EXAMPLES_DIR", "")
        val requestSchema = SchemaParser().parse(File("$resources/avro/place-order.avsc")).mainSchema()
        val replySchema = SchemaParser().parse(File("$resources/avro/order-status.avsc")).mainSchema()
        val avroApplication = KafkaClient("localhost", broker.port)
        // The topics are created before the subscription starts, so that it has topics to read.
        avroApplication.createTopics(listOf("avro-place-order", "avro-order-accepted"))
        // Requests come as plain Avro binary; replies go out as a schema-registry serialiser writes them (magic byte, schema id)
        avroApplication.subscribeWithBytes(listOf("avro-place-order")) { _, request ->
            val id = ObjectMapper().readTree(AvroPattern.deserializeBinary(request, requestSchema))["id"].asInt()
            // The reply id is read from the decoded request, so the reply matches the request it
            // answers.
            avroApplication.publishBinaryMessage("avro-order-accepted", byteArrayOf(0, 0, 0, 0, 1) + AvroPattern.serialize(accepted(id), replySchema))
        }

        val results = try {
            runScenarios(KafkaTestClient.create(listOf("$resources/avro/orders-avro.yaml"), timeoutMs = 3000))
        } finally {
            // Shut down even if the run throws, so this subscriber does not answer messages in
            // later tests.
            avroApplication.shutdownSubscriber()
        }

        assertThat(results).isEqualTo(mapOf("PLACE_LAMP_ORDER" to true))
    }

    @Test
    @Order(4)
    fun `a send-only operation is tested by triggering the application and validating what it sent`() {
        System.setProperty("EXAMPLES_DIR", "")
        // Published before the run, so the alert is already on the topic when the send-only
        // scenario validates it.
        KafkaClient("localhost", broker.port).publishMessage("stock-alert", """{"item": "lamp", "left": 2}""")

        val results = runScenarios(KafkaTestClient.create(listOf("$resources/alerts-v3.yaml"), timeoutMs = 3000))

        assertThat(results).isEqualTo(mapOf("LOW_STOCK" to true))
    }

    @Test
    @Order(5)
    fun `the report after the tests lists every result with its outcome`() {
        // Set before generating, so the title appears in both the XML and the HTML output.
        RalraroKafkaContractTest.setReportMetadata(ReportMetadata(title = "Order desk contract tests"))

        RalraroKafkaContractTest.generateReportArtifacts()

        // The results of tests 1 to 4 include the failed cancel, whose reply topic appears in the
        // failure text.
        val xml = File("build/reports/TEST-junit-jupiter.xml").readText()
        assertThat(xml).contains("reportTitle=\"Order desk contract tests\"").contains("<failure").contains("order-cancelled")
        val html = File("build/reports/index.html").readText()
        assertThat(html).contains("Order desk contract tests").contains("PLACE_BOOK_ORDER").contains("CANCEL_ORDER").contains(">Fail</div>")
        // The report copies its assets next to index.html.
        assertThat(File("build/reports/assets/report/img/ralraro-logo.png")).exists()
    }

    @Test
    @Order(6)
    fun `a subscriber goes on receiving after its handler fails on one message`() {
        // The subscriber's handler adds from another thread while this test reads.
        // CopyOnWriteArrayList lets both touch the list at once.
        val items = CopyOnWriteArrayList<String>()
        val client = KafkaClient("localhost", broker.port)
        client.createTopics(listOf("restock"))
        client.subscribe(listOf("restock")) { items.add(ObjectMapper().readTree(it.payload)["item"].asText()) }
        try {
            // lamp is not JSON, so readTree throws in the handler for this message. The desk
            // message after it must still arrive.
            client.publishMessage("restock", "lamp")
            client.publishMessage("restock", """{"item": "desk"}""")
            // Waits up to 10 seconds, in steps of 100 ms, for the first item.
            val deadline = System.currentTimeMillis() + 10000
            while (items.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(100)
        } finally {
            client.shutdownSubscriber()
        }

        // Exactly one item, since the message that failed added nothing.
        assertThat(items).containsExactly("desk")
    }

    @Test
    fun `a reply of the right schema with other values than the example's fails`(@TempDir dir: File) {
        // The expected reply in this external example has REJECTED, while the application answers
        // ACCEPTED for id 11, so only the values differ and the scenario must fail.
        dir.resolve("place-pen-order.json").writeText(
            """{"name": "PLACE_PEN_ORDER", "message": {"topic": "place-order", "payload": {"id": 11, "item": "pen"}},
              |"messages": [{"topic": "order-accepted", "payload": {"id": 11, "status": "REJECTED"}}]}""".trimMargin()
        )
        System.setProperty("EXAMPLES_DIR", dir.path)

        val results = try {
            runScenarios(KafkaTestClient.create(listOf("$resources/orders-v3.yaml"), timeoutMs = 3000))
        } finally {
            // Cleared in finally, so later tests do not read the temporary folder.
            System.clearProperty("EXAMPLES_DIR")
        }

        assertThat(results).isEqualTo(mapOf("PLACE_BOOK_ORDER" to true, "PLACE_PEN_ORDER" to false))
    }

    @Test
    fun `a 2_x message whose headers differ from the example's is not the expected one`() {
        // The published message carries source warehouse while the expected one asks for desk, so
        // the payloads match but the headers do not.
        KafkaClient("localhost", broker.port).publishMessage("order-status", """{"id": 70, "status": "SHIPPED"}""", mapOf("source" to "warehouse"))
        val session = KafkaSession.create(listOf("$resources/status-headers-v2.yaml"), timeoutInMilliseconds = 3000)
        val expected = KafkaMessage("order-status", """{"id": 70, "status": "SHIPPED"}""", mapOf("source" to "desk"))

        // The session is reset before waiting and stopped in finally, even if the wait throws.
        session.reset()
        val (_, result) = try {
            session.awaitMessageOnTopic("order-status", OperationType.SUBSCRIBE, expected, false, expected)
        } finally {
            session.stop(false)
        }

        assertThat(result.success).isFalse()
    }

    @Test
    fun `a triggered scenario without a message pattern passes on the message that arrives`() {
        KafkaClient("localhost", broker.port).publishMessage("stock-alert", """{"item": "desk", "left": 1}""")
        // A triggered scenario with an empty list of expected replies, run on a session built from
        // no specs. Success must come from the alert published just above.
        val scenario = KafkaMessageScenario("alerts-v3", "ANY_ALERT", KafkaMessage("stock-alert", """{"item": "desk", "left": 1}"""), emptyList(), triggered = true)

        assertThat(scenario.execute(KafkaSession(emptyList())).isSuccess).isTrue()
    }

    @Test
    fun `the report shows markup in a reply as text and an errored test as failed, with its reason`(@TempDir workDir: File) {
        // Builds the HTML from a prepared JUnit XML file into the temporary folder.
        HtmlReportWriter("src/test/resources/reports/errored-test-markup-reply.xml", workDir.path).writeReport("index")

        // Markup in the reply must come out escaped, and the errored test must count as a failure,
        // with a 0% rate and the reject style.
        assertThat(File(workDir, "index.html").readText())
            .contains("&lt;b&gt;ACCEPTED&lt;/b&gt;").doesNotContain("<b>ACCEPTED</b>")
            .contains("No reply on order-accepted").contains("Success Rate</span> 0%").contains("<div class=\"reject-bg\">")
    }

    @Test
    fun `a nullable record, a nullable enum and a whole number for a nullable double are written as Avro`() {
        val schema = SchemaParser().parse(File("$resources/avro/shipment.avsc")).mainSchema()
        val shipment = """{"id": 1, "weight": 2, "address": {"city": "Pune"}, "priority": "HIGH"}"""

        // A round trip through Avro binary: the whole number 2 for the nullable double reads back
        // as 2.0, while the nullable record and enum keep their values.
        val written = AvroPattern.deserializeBinary(AvroPattern.serialize(shipment, schema), schema)

        assertThat(ObjectMapper().readTree(written)).isEqualTo(ObjectMapper().readTree("""{"id": 1, "weight": 2.0, "address": {"city": "Pune"}, "priority": "HIGH"}"""))
    }

    @Test
    fun `both engines report a message the broker refuses as not sent`(@TempDir dir: File) {
        // a channel named like a path is no legal Kafka topic name
        val spec = dir.resolve("orders-v3.yaml").apply { writeText(File("$resources/orders-v3.yaml").readText().replace("address: place-order", "address: orders/placed")) }
        val message = KafkaMessage("orders/placed", """{"id": 11, "item": "pen"}""")

        // The same message goes through both engines, the session used for 2.x specs and the
        // client used for 3.0 specs. Each must report success as false.
        val results = listOf(KafkaSession(emptyList()), KafkaTestClient.create(listOf(spec.path))).map { it.sendMessage("orders/placed", OperationType.PUBLISH, message).success }

        assertThat(results).containsExactly(false, false)
    }
}
