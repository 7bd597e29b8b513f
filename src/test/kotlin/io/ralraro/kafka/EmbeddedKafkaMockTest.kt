package io.ralraro.kafka

import io.ralraro.core.Result
import io.ralraro.kafka.message.EmbeddedKafkaMock
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

// The AsyncAPI 2.x mock (root command, KafkaMock library calls): a triggered publish. Its check of consumed messages
// is tried in ApiServerTest.
class EmbeddedKafkaMockTest {
    private val mock = KafkaMock.fromAsyncAPIFiles(listOf("src/test/resources/003/orders-v2.yaml")) as EmbeddedKafkaMock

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

    @Test
    fun `a 2_x spec whose info version is 3_0_0 goes to the 2_x mock`(@TempDir folder: File) {
        val spec300 = File(folder, "orders.yaml").apply {
            writeText(File("src/test/resources/003/orders-v2.yaml").readText().replace("  version: 1.0.0", "  version: 3.0.0"))
        }

        assertTrue(KafkaMock.fromAsyncAPIFiles(listOf(spec300.path)) is EmbeddedKafkaMock)
    }
}
