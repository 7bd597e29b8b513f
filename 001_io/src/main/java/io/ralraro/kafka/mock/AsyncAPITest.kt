/*
 * Publishes one message on a fixed topic through a Kafka client, logging it first; the message is
 * generated from the payload pattern and the resolver.
 */
package io.ralraro.kafka.mock

import io.ralraro.async.client.KafkaClient
import io.ralraro.async.utils.consoleLogWithTestTag
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern

class AsyncAPITest(val topic: String, val payload: Pattern, val resolver: Resolver) {
    fun execute(kafkaClient: KafkaClient) {
        val message = payload.generate(resolver).toStringLiteral()
        consoleLogWithTestTag("Publishing on topic $topic: $message")
        kafkaClient.publishMessage(topic, message)
    }
}
