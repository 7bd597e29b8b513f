/*
 * Pairs a KafkaMessage with its error text, which is null when the send succeeded.
 */
package io.ralraro.kafka.outcome

import io.ralraro.kafka.message.KafkaMessage

data class MessageSent(val message: KafkaMessage, val errorMessage: String?)
