/*
 * Pairs a sent Kafka message with its error text, which is null on success.
 */
package io.ralraro.kafka.test

import io.ralraro.kafka.message.KafkaMessage

data class MessageSent(val message: KafkaMessage, val errorMessage: String?)
