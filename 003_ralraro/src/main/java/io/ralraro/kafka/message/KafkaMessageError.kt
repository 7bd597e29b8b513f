/*
 * Pairs a Kafka message with the text of the error it produced.
 */
package io.ralraro.kafka.message

data class KafkaMessageError(
    val kafkaMessage: KafkaMessage, val errorMessage: String) {
}
