package io.ralraro.kafka

import io.ralraro.async.client.KafkaClient
import io.ralraro.core.pattern.parsedValue
import io.ralraro.kafka.async.model.AsyncApiContractBuilder
import io.ralraro.kafka.async.scenarios.contracts.EmbeddedKafka
import io.ralraro.kafka.message.KafkaMessage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

// The AsyncAPI 3.0 mock (virtualize with a 3.0.0 spec): the spec's topics on the embedded broker, and the check of
// each consumed message, which runs after the licence check in the consumer loop.
class EmbeddedKafkaTest {
    private val spec = "src/test/resources/003/orders-v3.yaml"

    @Test
    fun `a 3_0_0 spec gives the v3 mock, which validates messages on request and reply topics`() {
        val mock = KafkaMock.fromAsyncAPIFiles(listOf(spec)) as EmbeddedKafka

        assertNotNull(mock.deserializeMessage(KafkaMessage("new-orders", null, """{"id": 10, "item": "book"}"""), null))
        assertNotNull(mock.deserializeMessage(KafkaMessage("wip-orders", null, """{"id": 10, "status": "DONE"}"""), null))
        assertNull(mock.deserializeMessage(KafkaMessage("new-orders", null, """{"id": "ten"}"""), null))

        assertEquals(2, mock.getValidMessages().size)
        assertEquals(1, mock.getInvalidMessages().size)
        assertTrue(mock.isExpectedMessage(KafkaMessage("new-orders", null, """{"id": 10, "item": "book"}""")))

        mock.setExpectations(listOf(Expectation("new-orders", 1), Expectation("wip-orders", 1)))
        assertTrue(mock.verifyExpectations(true).success)
    }

    @Test
    fun `the embedded broker starts with the spec topics and stopping reports the licence refusal`(@TempDir logDir: File) {
        val mock = KafkaMock.fromAsyncAPIFiles(listOf(spec), logDir = logDir.path) as EmbeddedKafka
        val apiPort = io.ralraro.kafka.message.findFreePort("api")
        mock.start(false, apiPort)
        try {
            val topics = KafkaClient("localhost", 9092).listTopics()
            assertTrue(topics.containsAll(listOf("new-orders", "wip-orders")), "topics: $topics")
        } finally {
            val result = mock.stop(false, 0)
            assertTrue(result.errors.any { it.contains("license") }, "errors: ${result.errors}")
        }
    }

    @Test
    fun `replies to requests come from the inline examples and from the examples directory`() {
        System.setProperty("EXAMPLES_DIR", "src/test/resources/003/examples")
        try {
            val feature = AsyncApiContractBuilder.fromFile(spec).build()

            val inlineReply = feature.findOperationFor(io.ralraro.kafka.example.KafkaMessage("new-orders", """{"id": 10, "item": "book"}"""))
            assertEquals("wip-orders", inlineReply?.topic)
            assertEquals(parsedValue("""{"id": 10, "status": "PROCESSING"}"""), parsedValue(inlineReply!!.payload))

            val externalReply = feature.findOperationFor(io.ralraro.kafka.example.KafkaMessage("new-orders", """{"id": 30, "item": "desk"}"""))
            assertEquals(parsedValue("""{"id": 30, "status": "PROCESSING"}"""), parsedValue(externalReply!!.payload))
        } finally {
            System.clearProperty("EXAMPLES_DIR")
        }
    }
}
