package io.ralraro.kafka.mock

interface KafkaTestExecutor {
    fun executeTest(kafkaMessage: KafkaMessage)
}
