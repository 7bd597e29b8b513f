package io.ralraro.kafka

import io.ralraro.core.Result
import io.ralraro.kafka.message.EmbeddedKafkaMock
import io.ralraro.kafka.message.KafkaMessage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

// The AsyncAPI 2.x mock (root command, KafkaMock library calls): what it does with each consumed message, short of
// the licence check that runs before it in the consumer loop.
class EmbeddedKafkaMockTest {
    private val mock = KafkaMock.fromAsyncAPIFiles(listOf("src/test/resources/003/orders-v2.yaml")) as EmbeddedKafkaMock

    @Test
    fun `messages are validated against the spec and expectations are verified on the valid ones`() {
        mock.validateAndStore(KafkaMessage("place-order", null, """{"id": 1, "item": "pen"}"""))
        mock.validateAndStore(KafkaMessage("place-order", null, """{"id": "one"}"""))

        assertEquals(1, mock.getValidMessages().size)
        assertEquals(1, mock.getInvalidMessages().size)

        mock.setExpectations(listOf(Expectation("place-order", 1)))
        assertTrue(mock.verifyExpectations(true).success)

        mock.setExpectations(listOf(Expectation("place-order", 2)))
        val result = mock.verifyExpectations(true)
        assertFalse(result.success)
        assertTrue(result.errors.single().contains("received 1 message with valid schema and 1 message with invalid schema"))
    }

    @Test
    fun `trigger reports a message that does not match the publish schema and does not publish it`() {
        val errors = mutableListOf<String>()
        val result = mock.trigger("place-order", listOf("""{"payload": {"id": "one"}, "headers": {}}"""), object : ErrorMismatchHandler {
            override fun reportError(message: String) {
                errors.add(message)
            }
        })

        assertTrue(result.combine() is Result.Failure)
        assertEquals("""{"payload": {"id": "one"}, "headers": {}}""", errors.last())
    }
}
