/*
 * Base for contract-test sources: subclasses list topic names and build tests, optionally using a
 * writer.
 */
package io.ralraro.kafka.example.channel

import io.ralraro.kafka.outcome.ExampleWriter
import io.ralraro.kafka.exchange.AsyncContractTest

abstract class ExampleProvider {
    abstract val topicNames: List<String>
    abstract fun createExamples(writer: ExampleWriter? = null): List<AsyncContractTest>
}
