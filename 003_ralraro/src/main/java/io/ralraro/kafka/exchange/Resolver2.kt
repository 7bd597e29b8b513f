package io.ralraro.kafka.exchange

import io.ralraro.kafka.example.ContractTestResult
import io.ralraro.kafka.messagecount.TopicHandler

abstract class Resolver2 {
    abstract fun resolve(handler: TopicHandler): ContractTestResult
    abstract fun describe(): String
}
