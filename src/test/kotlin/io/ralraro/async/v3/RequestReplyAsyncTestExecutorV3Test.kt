/*
 * Tests two parts of the V3 request-reply executor. The first is how a reply topic is looked up
 * when several specifications are loaded. The second is the error text a Verifier gives for a
 * topic that received only invalid messages.
 */
package io.ralraro.async.v3

import io.ralraro.async.executor.Verifier
import io.ralraro.async.models.KafkaMessage
import io.ralraro.async.models.KafkaMessageError
import io.ralraro.async.models.OperationType
import io.ralraro.async.v3.executor.RequestReplyAsyncTestExecutorV3
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RequestReplyAsyncTestExecutorV3Test {
    private fun spec(name: String) = javaClass.getResource("/001-async/$name")!!.path

    @Test
    fun `with two specifications a reply awaited on a topic of the second one is looked up in that one`() {
        // return-accepted is the reply topic of the second spec; the test expects the lookup to
        // reach that spec and then report that nothing arrived.
        val executor = RequestReplyAsyncTestExecutorV3.fromAsyncAPIFiles(listOf(spec("orders-v3.yaml"), spec("returns-v3.yaml")), 0)

        val (_, result) = executor.awaitMessageOnTopic(
            "return-accepted",
            OperationType.SUBSCRIBE,
            KafkaMessage("return-accepted", """{"id": 10, "status": "ACCEPTED"}"""),
            false,
            KafkaMessage("return-order", """{"id": 10, "item": "book"}""")
        )

        assertFalse(result.success)
        // The full message is shown when the text does not match.
        assertTrue(result.message.contains("Did not receive expected message on topic: return-accepted"), result.message)
    }

    @Test
    fun `a topic that got only invalid messages is reported with the number of invalid messages received`() {
        val invalid = KafkaMessageError(KafkaMessage("place-order", """{"id": "ten"}"""), "id is not a number")

        // Verifier gets 2 expected messages on place-order, an empty map and one invalid message;
        // the error counts that one invalid message, in the singular.
        val result = Verifier(mapOf("place-order" to 2), emptyMap(), listOf(invalid)).result()

        assertEquals(listOf("Expected 2 messages on topic: place-order, but received 1 message with invalid schema"), result.errors)
    }
}
