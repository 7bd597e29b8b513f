/*
 * Pairs a Kafka message with optional error text, built from either an error wrapper or a bare
 * message.
 */
package io.ralraro.kafka.test

import io.ralraro.kafka.message.KafkaMessage
import io.ralraro.kafka.message.KafkaMessageError

data class MessageAndMaybeError(val message: KafkaMessage, val error: String?) {
    constructor(kafkaMessageError: KafkaMessageError): this(kafkaMessageError.kafkaMessage, kafkaMessageError.errorMessage)
    constructor(kafkaMessage: KafkaMessage): this(kafkaMessage, null)
}
