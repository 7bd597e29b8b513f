/*
 * Runs the command with --version, captures its output and expects exit code 0 and the text 1.0.0
 * once the trailing newline is trimmed.
 */
package io.ralraro.kafka.mock

import io.ralraro.kafka.mock.application.RalraroKafkaCommand
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import picocli.CommandLine
import java.io.PrintWriter
import java.io.StringWriter

class VersionProviderTest {
    @Test
    fun `--version prints the version that ships with the main code`() {
        val output = StringWriter()
        val exitCode = CommandLine(RalraroKafkaCommand()).setOut(PrintWriter(output)).execute("--version")

        assertEquals(0, exitCode)
        assertEquals("1.0.0", output.toString().trim())
    }
}
