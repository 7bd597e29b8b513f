/*
 * Callback that receives each KafkaMessage through onMessage.
 */
package io.ralraro.kafka.message

interface KafkaMessageHandler {
    fun onMessage(message: KafkaMessage)
}
