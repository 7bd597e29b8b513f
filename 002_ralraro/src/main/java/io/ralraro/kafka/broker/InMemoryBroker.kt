/*
 * Runs a single Kafka broker inside the JVM on an embedded ZooKeeper test server, logging under
 * the mock execution mode. start must come before stop. Both wipe the log directory, so no data
 * survives between runs.
 */
package io.ralraro.kafka.broker

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.consoleLogWithTag
import java.io.File
import java.util.Properties
import kafka.server.KafkaConfig
import kafka.server.KafkaServer
import org.apache.curator.test.TestingServer
import org.apache.kafka.common.utils.Time
import scala.Option

class InMemoryBroker(
    private val host: String,
    private val port: Int,
    private val kafkaLogDir: String
) {
    private val executionMode = ExecutionMode.MOCK

    private var zooKeeperServer: TestingServer? = null
    private var kafkaServer: KafkaServer? = null

    fun start(additionalProperties: Properties) {
        File(kafkaLogDir).deleteRecursively()

        consoleLogWithTag("Starting in-memory ZooKeeper..", executionMode)
        // TestingServer(true) starts immediately on a free port, and the broker is pointed at its
        // connect string.
        val zooKeeper = TestingServer(true)
        zooKeeperServer = zooKeeper

        val properties = Properties().apply {
            setProperty("broker.id", "0")
            setProperty("listeners", "PLAINTEXT://$host:$port")
            setProperty("advertised.listeners", "PLAINTEXT://$host:$port")
            setProperty("zookeeper.connect", zooKeeper.connectString)
            setProperty("log.dirs", kafkaLogDir)
            // With only one broker, the internal offsets and transaction topics need replication
            // factor 1 and min ISR 1. With higher values they cannot be created.
            setProperty("offsets.topic.replication.factor", "1")
            setProperty("offsets.topic.num.partitions", "1")
            setProperty("transaction.state.log.replication.factor", "1")
            setProperty("transaction.state.log.min.isr", "1")
            // A zero delay lets consumer groups rebalance without the usual initial wait.
            setProperty("group.initial.rebalance.delay.ms", "0")
            // These are added last, so the caller's properties override every setting above.
            putAll(additionalProperties)
        }

        consoleLogWithTag("Starting in-memory Kafka broker on $host:$port..", executionMode)
        val server = KafkaServer(KafkaConfig(properties), Time.SYSTEM, Option.empty(), false)
        server.startup()
        kafkaServer = server
        consoleLogWithTag("In-memory Kafka broker started on $host:$port", executionMode)
    }

    fun stop() {
        consoleLogWithTag("Stopping in-memory Kafka broker..", executionMode)
        kafkaServer?.let {
            it.shutdown()
            // Waits until the broker has fully stopped before ZooKeeper is closed beneath it.
            it.awaitShutdown()
        }
        zooKeeperServer?.close()
        File(kafkaLogDir).deleteRecursively()
    }
}
