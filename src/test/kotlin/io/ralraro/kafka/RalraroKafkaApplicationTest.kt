/*
 * Launches the application's main class in a child JVM with the test classpath and a chosen
 * working folder, then reads what it prints. For a start that should run a mock, the output is
 * read line by line until the ready message appears. The broker's topics are then listed on port
 * 9092 and the process is shut down. For a start that should fail, the test only awaits the exit
 * code. The topic lists show which mock each command and spec led to.
 */
package io.ralraro.kafka

import io.ralraro.async.client.KafkaClient
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

// 003's start in its own JVM, as a user runs it: the mocks run until they are stopped.
class RalraroKafkaApplicationTest {
    /**
     * Absolute, because each child process runs in a temporary folder where the relative path
     * would not resolve.
     */
    private val data = File("src/test/resources/003").absoluteFile

    @Test
    fun `the root command starts the v2 mock with the stub specs of the file given by --config`() {
        val folder = Files.createTempDirectory("003-root").toFile()
        // The config names the spec by its absolute path, while the child finds the config itself
        // through the bare name given to --config, relative to its working folder.
        File(folder, "mock-config.json").writeText("""{"sources":[{"stub":["${File(data, "orders-v2.yaml").path}"]}]}""")

        val topics = topicsOfMockStartedIn(folder, "--config", "mock-config.json")

        assertTrue(topics.containsAll(listOf("place-order", "order-accepted")), topics.toString())
    }

    @Test
    fun `virtualize starts the v3 mock for a 3_0_0 spec with the topics of all its operations`() {
        // The two reply topics only appear if the mock creates topics for every operation, not
        // just for the request channels.
        val topics = topicsOfMockStartedIn(Files.createTempDirectory("003-virtualize").toFile(), "virtualize", File(data, "orders-v3.yaml").path)

        assertTrue(topics.containsAll(listOf("new-orders", "wip-orders", "refund-requests", "refund-replies")), topics.toString())
    }

    @Test
    fun `virtualize starts the v2 mock for a 2_x spec whose info version is 3_0_0`() {
        val folder = Files.createTempDirectory("003-virtualize").toFile()
        // Written into the working folder, so that virtualize can find it by its bare name.
        File(folder, "orders.yaml").writeText(File(data, "orders-v2.yaml").readText().replace("  version: 1.0.0", "  version: 3.0.0"))

        val topics = topicsOfMockStartedIn(folder, "virtualize", "orders.yaml")

        assertTrue(topics.containsAll(listOf("place-order", "order-accepted")), topics.toString())
    }

    @Test
    fun `the root command and virtualize end with exit code 1 when the spec cannot be read`() {
        val folder = Files.createTempDirectory("003-missing").toFile()

        // The fresh folder holds no missing.yaml, so both starts must fail while reading the spec.
        assertEquals(1, exitCodeOfStartIn(folder, "--specification", "missing.yaml"))
        assertEquals(1, exitCodeOfStartIn(folder, "virtualize", "missing.yaml"))
    }

    private fun exitCodeOfStartIn(folder: File, vararg args: String): Int {
        val process = startIn(folder, *args)
        // Waits up to 60 seconds and kills a process that is still running, then awaits it,
        // because exitValue throws while the process is alive.
        if (!process.waitFor(60, TimeUnit.SECONDS)) process.destroyForcibly().waitFor()
        return process.exitValue()
    }

    private fun startIn(folder: File, vararg args: String): Process {
        // Uses the same java binary and classpath as the test JVM, so the child sees the compiled
        // application and its dependencies.
        val java = File(System.getProperty("java.home"), "bin/java").path
        // Error output is merged into standard output, so the ready line is found on either stream
        // and no unread pipe fills up.
        return ProcessBuilder(listOf(java, "-cp", System.getProperty("java.class.path"), "io.ralraro.kafka.RalraroKafkaApplication") + args)
            .directory(folder).redirectErrorStream(true).start()
    }

    private fun topicsOfMockStartedIn(folder: File, vararg args: String): List<String> {
        val process = startIn(folder, *args)
        // A daemon watchdog kills the process after 120 seconds. Without it, a mock that never
        // prints the ready line would block readLine below, since the stream only ends when the
        // process does.
        Thread { if (!process.waitFor(120, TimeUnit.SECONDS)) process.destroyForcibly() }.apply { isDaemon = true }.start()

        try {
            val output = process.inputStream.bufferedReader()
            // Reads lines until the ready message appears. If the process ends first, readLine
            // returns null, the sequence ends and the assertion fails.
            assertTrue(generateSequence { output.readLine() }.any { it.contains("Kafka mock is now running.") }, "the mock did not start")
            // The topics are listed while the mock is still running, on port 9092, where it must
            // be listening.
            return KafkaClient("localhost", 9092).listTopics()
        } finally {
            // destroy asks the process to end. After 30 seconds a forced kill follows, so the port
            // is free for the next test.
            process.destroy()
            if (!process.waitFor(30, TimeUnit.SECONDS)) process.destroyForcibly().waitFor()
        }
    }
}
