/*
 * Declares the contract every async test fulfils: run against a topic handler, then describe
 * itself.
 */
package io.ralraro.kafka.exchange

import io.ralraro.kafka.example.ContractTestResult
import io.ralraro.kafka.messagecount.TopicHandler

abstract class AsyncContractTest {
    abstract fun execute(handler: TopicHandler): ContractTestResult
    abstract fun describe(): String
}
