/*
 * Exercises the 2.x mock directly, without a broker. It covers a triggered publish that breaks the
 * schema, the factory's choice of mock for a spec whose info version reads 3.0.0, and a spec whose
 * channel name takes a parameter from a config map. The tests read the valid and invalid message
 * lists that the mock keeps, or the errors it reports.
 */
package io.ralraro.kafka

import io.ralraro.core.Result
import io.ralraro.kafka.message.EmbeddedKafkaMock
import io.ralraro.kafka.message.KafkaMessage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

// The AsyncAPI 2.x mock (root command, KafkaMock library calls): a triggered publish. Its check of consumed messages
// is tried in ApiServerTest.
class EmbeddedKafkaMockTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh mock and stored messages
     * do not carry over.
     */
    private val mock = KafkaMock.fromAsyncAPIFiles(listOf("src/test/resources/003/orders-v2.yaml")) as EmbeddedKafkaMock

    @Test
    fun `trigger reports a message that does not match the publish schema and does not publish it`() {
        val errors = mutableListOf<String>()
        // The handler gathers the reported text, so that the test can check what exactly was
        // reported.
        val result = mock.trigger("place-order", listOf("""{"payload": {"id": "one"}, "headers": {}}"""), object : ErrorMismatchHandler {
            override fun reportError(message: String) {
                errors.add(message)
            }
        })

        assertTrue(result.combine() is Result.Failure)
        // The last report is the raw message string, unchanged.
        assertEquals("""{"payload": {"id": "one"}, "headers": {}}""", errors.last())
    }

    @Test
    fun `a 2_x spec whose info version is 3_0_0 goes to the 2_x mock`(@TempDir folder: File) {
        val spec300 = File(folder, "orders.yaml").apply {
            // Only the indented info version line is rewritten, so the file stays a 2.x spec apart
            // from that one value.
            writeText(File("src/test/resources/003/orders-v2.yaml").readText().replace("  version: 1.0.0", "  version: 3.0.0"))
        }

        assertTrue(KafkaMock.fromAsyncAPIFiles(listOf(spec300.path)) is EmbeddedKafkaMock)
    }

    @Test
    fun `a channel parameter refers to a component schema, and a nullable field reused through allOf and a const are kept`() {
        // The config map gives region the value eu, which makes the parameterised channel the
        // eu.orders topic.
        val regional = KafkaMock.fromAsyncAPIFiles(listOf("src/test/resources/003/regional-orders-v2.yaml"), configs = listOf(mapOf("region" to "eu"))) as EmbeddedKafkaMock
        val note = KafkaMessage("order-notes", null, """{"id": 1, "note": null}""")
        val order = KafkaMessage("eu.orders", null, """{"id": 2, "version": "v1"}""")
        // The third message has version v2, which the spec's const must reject, so it is the one
        // invalid message.
        listOf(note, order, KafkaMessage("eu.orders", null, """{"id": 3, "version": "v2"}""")).forEach(regional::validateAndStore)

        // Valid messages are compared as whole KafkaMessage values in arrival order. The note with
        // a null field counts as valid.
        assertEquals(listOf(note, order), regional.getValidMessages())
        assertEquals(1, regional.getInvalidMessages().size)
    }
}
