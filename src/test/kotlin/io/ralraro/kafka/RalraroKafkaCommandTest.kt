/*
 * Runs the picocli root command in process, with its output captured in a StringWriter, and checks
 * that the help text names every listed option and subcommand.
 */
package io.ralraro.kafka

import io.ralraro.kafka.command.RalraroKafkaCommand
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import picocli.CommandLine
import java.io.PrintWriter
import java.io.StringWriter

// The start's --help (the path of RalraroKafkaApplication.main short of its exitProcess).
class RalraroKafkaCommandTest {
    private fun run(vararg args: String): Pair<Int, String> {
        val output = StringWriter()
        // picocli's execute returns the exit code instead of ending the JVM and prints help to the
        // writer given to setOut, so both can be checked.
        val exitCode = CommandLine(RalraroKafkaCommand()).setOut(PrintWriter(output)).execute(*args)
        return exitCode to output.toString()
    }

    @Test
    fun `help lists the options and the subcommands`() {
        val (exitCode, output) = run("--help")
        assertEquals(0, exitCode)
        // Each name is checked as a substring, so it only has to appear somewhere in the help
        // text.
        listOf("--port", "--mock-server-api-port", "--specification", "--config", "virtualize", "test").forEach {
            assertTrue(output.contains(it), "missing $it in:\n$output")
        }
    }
}
