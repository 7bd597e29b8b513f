package io.ralraro.kafka.contract

import io.ralraro.kafka.messagecount.KafkaSession
import java.io.File
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ExternalExampleTest {
    @Test
    fun `an external example in the wrong format becomes a failing test that says so`(@TempDir dir: File) {
        dir.resolve("broken.json").writeText("""{"name": "BROKEN", "messages": []}""")
        System.setProperty("EXAMPLES_DIR", dir.path)

        val session = try {
            KafkaSession.create(listOf("src/test/resources/003-test/orders-v2.yaml"))
        } finally {
            System.clearProperty("EXAMPLES_DIR")
        }
        val result = session.readRecords().single { it.describe() == "broken" }.resolve(session)

        assertThat(result.isSuccess).isFalse()
        assertThat(result.errorMessage).contains("not in the correct format")
    }
}
