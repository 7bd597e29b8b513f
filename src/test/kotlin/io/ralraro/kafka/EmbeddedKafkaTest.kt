package io.ralraro.kafka

import io.ralraro.core.pattern.parsedValue
import io.ralraro.kafka.async.model.AsyncApiContractBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test
import java.io.File

// The AsyncAPI 3.0 mock (virtualize with a 3.0.0 spec): the replies it answers requests with. Its topics, checks and
// API are tried in RalraroKafkaApplicationTest and ApiServerTest.
class EmbeddedKafkaTest {
    private val spec = "src/test/resources/003/orders-v3.yaml"

    @Test
    fun `replies to requests come from the inline examples and from the examples directory`() {
        // EXAMPLES_DIR is a JVM-wide property, so it is cleared in finally to keep it from
        // reaching later tests in this JVM.
        System.setProperty("EXAMPLES_DIR", "src/test/resources/003/examples")
        try {
            val feature = AsyncApiContractBuilder.fromFile(spec).build()

            // Id 10 is answered from an inline example of the spec, and id 30 from a file in
            // EXAMPLES_DIR.
            val inlineReply = feature.findReplyFor(io.ralraro.kafka.example.KafkaMessage("new-orders", """{"id": 10, "item": "book"}"""))
            assertEquals("wip-orders", inlineReply?.topic)
            // Payloads are compared parsed, so key order and spacing do not matter.
            assertEquals(parsedValue("""{"id": 10, "status": "PROCESSING"}"""), parsedValue(inlineReply!!.payload))

            val externalReply = feature.findReplyFor(io.ralraro.kafka.example.KafkaMessage("new-orders", """{"id": 30, "item": "desk"}"""))
            assertEquals(parsedValue("""{"id": 30, "status": "PROCESSING"}"""), parsedValue(externalReply!!.payload))
        } finally {
            System.clearProperty("EXAMPLES_DIR")
        }
    }

    @Test
    fun `a spec read from text finds its relative XML schema, and a nullable field reused through allOf and a const are kept`() {
        // The XML schema reference is relative to the working directory, as the text has no folder of its own
        val feature = AsyncApiContractBuilder.fromText(File("src/test/resources/003/notes-v3.yaml").readText()).build()

        assertNotNull(feature.findOperationPattern("xml-orders", "receive"))
        val (notes, resolver) = feature.findOperationPattern("notes", "receive")!!
        val matches = listOf("""{"id": 1, "note": null, "version": "v1"}""", """{"id": 2, "version": "v2"}""").map { payload ->
            notes.payloadPattern!!.matches(parsedValue(payload), resolver).isSuccess()
        }
        // The first payload has a null note and v1; the second has no note and v2. Only the first
        // matches, so null is accepted and the const rejects v2.
        assertEquals(listOf(true, false), matches)
    }
}
