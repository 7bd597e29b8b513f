/*
 * Pairs a Kafka message with an error text about it.
 */
package io.ralraro.kafka.example

data class KafkaMessageError(
    val kafkaMessage: KafkaMessage,
    val errorMessage: String
)
