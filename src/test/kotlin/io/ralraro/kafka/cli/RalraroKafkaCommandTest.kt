/*
 * Runs the root command with the version flag, output captured in a StringWriter, and checks the
 * version line and that the usage text names both subcommands.
 */
package io.ralraro.kafka.cli

import java.io.PrintWriter
import java.io.StringWriter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import picocli.CommandLine

class RalraroKafkaCommandTest {
    @Test
    fun `the start prints the versions and lists the commands`() {
        val output = StringWriter()
        val commandLine = CommandLine(RalraroKafkaCommand()).setOut(PrintWriter(output))

        assertEquals(0, commandLine.execute("-V"))
        assertTrue(output.toString().contains("Ralraro Kafka Version: v1.0.6"), output.toString())

        // usageMessage is built from the command's model, so it needs no second execute.
        val usage = commandLine.usageMessage
        assertTrue(usage.contains("virtualize") && usage.contains("test"), usage)
    }
}
