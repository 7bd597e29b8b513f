/*
 * Pairs a KafkaMessage with the error text recorded for it.
 */
package io.ralraro.async.models

data class KafkaMessageError(val kafkaMessage: KafkaMessage, val errorMessage: String)
