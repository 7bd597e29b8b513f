package io.ralraro.kafka.contract

import io.ralraro.async.client.KafkaClient
import java.net.ServerSocket
import java.nio.file.Files
import java.util.Properties
import kafka.server.KafkaConfig
import kafka.server.KafkaServer
import org.apache.curator.test.TestingServer
import org.apache.kafka.common.utils.Time
import scala.Option

// ZooKeeper and a Kafka broker in this JVM on a free port, for the contract-test runs
class InProcessBroker : AutoCloseable {
    val port: Int = ServerSocket(0).use { it.localPort }
    private val zooKeeper = TestingServer(true)
    private val logDir = Files.createTempDirectory("003-test-kafka-logs").toFile()
    private val server = KafkaServer(
        KafkaConfig(Properties().apply {
            setProperty("broker.id", "0")
            setProperty("listeners", "PLAINTEXT://localhost:$port")
            setProperty("zookeeper.connect", zooKeeper.connectString)
            setProperty("log.dirs", logDir.absolutePath)
            setProperty("offsets.topic.replication.factor", "1")
            setProperty("group.initial.rebalance.delay.ms", "0")
        }), Time.SYSTEM, Option.empty(), false
    ).also { it.startup() }

    // The application under test: answers each request topic's message with the reply its function builds
    fun startApplication(replies: Map<String, Pair<String, (Int) -> String>>): KafkaClient {
        val application = KafkaClient("localhost", port)
        application.createTopics(replies.keys.toList() + replies.values.map { it.first })
        application.subscribe(replies.keys.toList()) { request ->
            val (replyTopic, reply) = replies.getValue(request.topic)
            val id = Regex("\"id\"\\s*:\\s*(\\d+)").find(request.payload)!!.groupValues[1].toInt()
            application.publishMessage(replyTopic, reply(id))
        }
        return application
    }

    override fun close() {
        server.shutdown()
        server.awaitShutdown()
        zooKeeper.close()
        logDir.deleteRecursively()
    }
}
