package io.ralraro.kafka.avro.pattern

import io.ralraro.kafka.example.MessageExample as MessageExample2

class ChannelOperation(
    val pattern: MessagePattern,
    val messages: List<MessageExample2>,
    val name: String = "",
    val topic: String
)
