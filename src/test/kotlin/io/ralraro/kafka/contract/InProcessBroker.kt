package io.ralraro.kafka.contract

import io.ralraro.async.client.KafkaClient
import io.ralraro.kafka.broker.InMemoryBroker
import java.net.ServerSocket
import java.nio.file.Files
import java.util.Properties

// ZooKeeper and a Kafka broker in this JVM on a free port (002's InMemoryBroker), for the contract-test runs
class InProcessBroker : AutoCloseable {
    /**
     * Port 0 lets the OS choose a free port. The socket is closed right away so the broker can
     * bind that port.
     */
    val port: Int = ServerSocket(0).use { it.localPort }
    private val broker = InMemoryBroker("localhost", port, Files.createTempDirectory("003-test-kafka-logs").toString())
        .also { it.start(Properties()) }

    // The application under test: answers each request topic's message with the reply its function builds
    fun startApplication(replies: Map<String, Pair<String, (Int) -> String>>): KafkaClient {
        val application = KafkaClient("localhost", port)
        // Request and reply topics are created before subscribing, so neither side publishes to a
        // missing topic.
        application.createTopics(replies.keys.toList() + replies.values.map { it.first })
        application.subscribe(replies.keys.toList()) { request ->
            val (replyTopic, reply) = replies.getValue(request.topic)
            // The reply takes the first numeric "id" in the payload, e.g. {"id": 51} gives
            // reply(51). A payload without one throws here.
            val id = Regex("\"id\"\\s*:\\s*(\\d+)").find(request.payload)!!.groupValues[1].toInt()
            application.publishMessage(replyTopic, reply(id))
        }
        return application
    }

    override fun close() = broker.stop()
}
