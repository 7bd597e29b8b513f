/*
 * Declares one callback that runs a test for a given KafkaMessage.
 */
package io.ralraro.kafka.mock

import io.ralraro.kafka.message.KafkaMessage

interface KafkaTestExecutor {
    fun executeTest(kafkaMessage: KafkaMessage)
}
