package io.ralraro.kafka.mock.model

// Represents a raw Kafka message before parsing
class MessageData(
    val payload: String,
    val headers: String = "",
    val rawMessage: String? = null
)
