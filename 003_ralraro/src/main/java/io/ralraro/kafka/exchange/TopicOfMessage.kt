/*
 * Selector returning a Kafka message's topic, for use as a function value.
 */
package io.ralraro.kafka.exchange

import io.ralraro.kafka.example.KafkaMessage

internal object TopicOfMessage : (KafkaMessage) -> CharSequence {
    override fun invoke(message: KafkaMessage): CharSequence = message.topic
}
