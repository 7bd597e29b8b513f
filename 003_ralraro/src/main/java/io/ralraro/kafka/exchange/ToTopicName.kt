package io.ralraro.kafka.exchange

import io.ralraro.kafka.example.KafkaMessage

internal object ToTopicName : (KafkaMessage) -> CharSequence {
    override fun invoke(message: KafkaMessage): CharSequence = message.topic
}
