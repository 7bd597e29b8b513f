package io.ralraro.kafka.application.command

import io.ralraro.async.client.KafkaClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import picocli.CommandLine
import java.nio.file.Files
import java.util.concurrent.TimeUnit

// Each test starts the new start (Main.kt) in its own JVM, as a user would, since the mock runs until it is killed.
class RalraroKafkaCommandTest {
    private val data = File("src/test/resources/001/kafka-mock").absoluteFile

    @Test
    fun `the root command starts the V2 mock with the specs of the config file given by --config`() {
        // The absolute data path is needed because the child runs in a fresh temp directory.
        val topics = topicsOfMockStartedWith("--config", File(data, "ralraro.json").path)

        assertTrue(topics.containsAll(listOf("place-order", "order-placed")), topics.toString())
    }

    @Test
    fun `virtualize starts the mock with its channels parameterised by --config-params`() {
        val topics = topicsOfMockStartedWith(
            "virtualize", File(data, "parameterised.yaml").path,
            "--config-params", File(data, "config-params.json").path
        )

        // The config-params file gives the channel an eu. prefix, and only that topic is checked.
        assertTrue(topics.contains("eu.place-order"), topics.toString())
    }

    @Test
    fun `virtualize starts the V2 mock for a 2_x spec whose info version is 3_0_0`() {
        val spec300 = File(Files.createTempDirectory("p1k-spec").toFile(), "orders.yaml")
        // As above, the replace relies on the fixture's exact indentation of the info version.
        spec300.writeText(File(data, "orders.yaml").readText().replace("  version: 1.0.0", "  version: 3.0.0"))

        val topics = topicsOfMockStartedWith("virtualize", spec300.path)

        assertTrue(topics.containsAll(listOf("place-order", "order-placed")), topics.toString())
    }

    @Test
    fun `the root command and virtualize end with exit code 1 when the mock cannot start`() {
        val missing = File(data, "missing.yaml").path

        // These two run in-process: execute returns 1 here, and no child JVM is started.
        assertEquals(1, CommandLine(RalraroKafkaCommand()).execute("--specification", missing))
        assertEquals(1, CommandLine(RalraroKafkaCommand()).execute("virtualize", missing))
    }

    private fun topicsOfMockStartedWith(vararg args: String): List<String> {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(listOf(java, "-cp", System.getProperty("java.class.path"), "io.ralraro.kafka.application.command.MainKt") + args)
            .directory(Files.createTempDirectory("p1k-mock").toFile())
            .redirectErrorStream(true)
            .start()
        // This watchdog ends a child that never prints the start line, so readLine returns null
        // and the test fails instead of hanging.
        Thread { if (!process.waitFor(120, TimeUnit.SECONDS)) process.destroyForcibly() }.apply { isDaemon = true }.start()

        try {
            val output = process.inputStream.bufferedReader()
            // Reading stops at the first matching line; if the stream ends first, started is
            // false.
            val started = generateSequence { output.readLine() }.any { it.contains("Kafka mock is now running.") }
            assertTrue(started, "the mock did not start")
            // The topics are listed while the child is still running; the finally stops it.
            return KafkaClient("localhost", 9092).listTopics()
        } finally {
            process.destroy()
            if (!process.waitFor(30, TimeUnit.SECONDS)) process.destroyForcibly().waitFor()
        }
    }
}
