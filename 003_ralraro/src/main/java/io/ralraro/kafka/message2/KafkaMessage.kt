package io.ralraro.kafka.message2

class KafkaMessage(
    val topic: String,
    val payload: String = "",
    val key: String? = null
)
