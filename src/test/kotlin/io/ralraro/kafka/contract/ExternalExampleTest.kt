package io.ralraro.kafka.contract

import io.ralraro.kafka.example.channel.SendReceiveScenario
import io.ralraro.kafka.messagecount.KafkaSession
import java.io.File
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ExternalExampleTest {
    @Test
    fun `an external example in the wrong format becomes a failing test that says so`(@TempDir dir: File) {
        val example = dir.resolve("broken.json").apply { writeText("""{"name": "BROKEN", "messages": []}""") }

        val test = SendReceiveScenario.loadExternalExample(example, "orders").createExamples().single()
        val result = test.resolve(KafkaSession(emptyList()))

        assertThat(test.describe()).isEqualTo("broken")
        assertThat(result.isSuccess).isFalse()
        assertThat(result.errorMessage).contains("not in the correct format")
    }
}
