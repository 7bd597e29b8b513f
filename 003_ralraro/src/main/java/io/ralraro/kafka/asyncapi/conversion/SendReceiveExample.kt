/*
 * Pairs one sent Kafka message with a list of received messages, under a name.
 */
package io.ralraro.kafka.asyncapi.conversion

import io.ralraro.kafka.example.KafkaMessage

data class SendReceiveExample(
    val name: String,
    val sendMessage: KafkaMessage,
    val receiveMessages: List<KafkaMessage>
)
