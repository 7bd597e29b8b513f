package io.ralraro.kafka

// The hook that every specification calls when it is loaded (also reached as KafkaInitializer / StartupCheck).
object Initializer {
    fun initialize() {
    }
}
