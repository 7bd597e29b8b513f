/*
 * Checks how external example files and AsyncAPI specs become contract tests and contracts.
 * Examples are found through the EXAMPLES_DIR system property, which is cleared in a finally block
 * right after the session or client is created, so the examples must already be taken up by
 * create. The later tests build a contract from a spec and match payloads against one channel
 * message's pattern, using the resolver returned with it.
 */
package io.ralraro.kafka.contract

import io.ralraro.kafka.async.scenarios.quoting.KafkaTestClient
import io.ralraro.kafka.exchange.KafkaMessageScenario
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.parsedValue
import io.ralraro.kafka.asyncapi.conversion.AsyncApiSpec
import io.ralraro.kafka.messagecount.KafkaSession
import java.io.File
import org.assertj.core.api.Assertions.assertThat
import org.assertj.core.api.Assertions.assertThatThrownBy
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ExternalExampleTest {
    @Test
    fun `an external example in the wrong format becomes a failing test that says so`(@TempDir dir: File) {
        dir.resolve("broken.json").writeText("""{"name": "BROKEN", "messages": []}""")
        // Set just before create and cleared in finally, so the directory can't leak into later
        // tests in this JVM even when create throws.
        System.setProperty("EXAMPLES_DIR", dir.path)

        val session = try {
            KafkaSession.create(listOf("src/test/resources/003-test/orders-v2.yaml"))
        } finally {
            System.clearProperty("EXAMPLES_DIR")
        }
        // single fails unless exactly one generated test describes itself as the lowercase
        // "broken", not the BROKEN written inside the file.
        val result = session.generateContractTests().single { it.describe() == "broken" }.execute(session)

        // The malformed file doesn't stop the session from being built; it only shows up as a
        // failed result when executed.
        assertThat(result.isSuccess).isFalse()
        assertThat(result.errorMessage).contains("not in the correct format")
    }

    @Test
    fun `a partial external example on an Avro topic is sent and awaited as Avro`(@TempDir dir: File) {
        dir.resolve("partial-lamp.json").writeText(
            """{"partial": {"name": "PARTIAL_LAMP", "message": {"topic": "avro-place-order", "payload": {"id": 51, "item": "lamp"}},
              |"messages": [{"topic": "avro-order-accepted", "payload": {"id": 51}}]}}""".trimMargin()
        )
        System.setProperty("EXAMPLES_DIR", dir.path)

        val client = try {
            KafkaTestClient.create(listOf("src/test/resources/003-test/avro/orders-avro.yaml"))
        } finally {
            System.clearProperty("EXAMPLES_DIR")
        }
        // startsWith because the description begins with the example name; the cast fails the test
        // if the scenario isn't a KafkaMessageScenario.
        val scenario = client.generateContractTests().single { it.describe().startsWith("PARTIAL_LAMP") } as KafkaMessageScenario

        // Each side takes the schema of its own topic: PlaceOrder for avro-place-order,
        // OrderStatus for avro-order-accepted.
        assertThat(scenario.sendMessage.avroSchema?.name).isEqualTo("PlaceOrder")
        assertThat(scenario.receiveMessages.single().avroSchema?.name).isEqualTo("OrderStatus")
    }

    @Test
    fun `a spec read from a string makes a scenario of its same-named publish and subscribe examples`() {
        val contract = AsyncApiSpec.loadString(File("src/test/resources/003-test/orders-v2.yaml").readText()).buildContract()

        assertThat(contract.scenarios).hasSize(2)
    }

    @Test
    fun `a channel parameter takes the enum of the schema it references, and a nullable field stays nullable in each channel of its message`() {
        val contract = AsyncApiSpec.loadFile("src/test/resources/core/regional-orders.yaml").buildContract()
        // !! turns a channel and operation that can't be found into a test failure.
        val (audit, resolver) = contract.findChannelMessage("order-audit", "subscribe")!!
        val nullNote = audit.payloadPattern!!.matches(parsedValue("""{"id": 1, "note": null}"""), resolver)

        assertThat(nullNote.isSuccess()).withFailMessage(nullNote.reportString()).isTrue()
        // Each map is one row of channel parameter values: eu turns the channel into
        // eu.order-events, while xx, outside the enum, throws ContractException.
        assertThat(contract.expandExamples(listOf(mapOf("region" to "eu"))).single().channelPatterns).containsKey("eu.order-events")
        assertThatThrownBy { contract.expandExamples(listOf(mapOf("region" to "xx"))) }.isInstanceOf(ContractException::class.java)
    }

    @Test
    fun `a typed field with a const accepts only the const`() {
        val (audit, resolver) = AsyncApiSpec.loadFile("src/test/resources/core/regional-orders.yaml").buildContract().findChannelMessage("order-audit", "subscribe")!!

        // Maps web then app to match results against one pattern, so only the const gives true.
        assertThat(listOf("web", "app").map { audit.payloadPattern!!.matches(parsedValue("""{"id": 1, "note": null, "source": "$it"}"""), resolver).isSuccess() })
            .containsExactly(true, false)
    }
}
