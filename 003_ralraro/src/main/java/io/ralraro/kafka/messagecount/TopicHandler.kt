package io.ralraro.kafka.messagecount

import io.ralraro.async.models.VerificationResult
import io.ralraro.kafka.example.Expectation as Expectation2
import io.ralraro.kafka.example.KafkaMessage
import io.ralraro.kafka.example.Operation2
import io.ralraro.kafka.example.SendReceiveMessageResult as SendReceiveResult
import io.ralraro.kafka.exchange.AsyncContractTest

interface TopicHandler {
    fun reset()
    fun openSession(multipleInstances: Boolean): VerificationResult
    fun createProducer(
        bootstrapServers: String, operation: Operation2, message: KafkaMessage
    ): SendReceiveResult

    fun publishAll(expectationList: List<Expectation2>)

    fun readRecords(): Sequence<AsyncContractTest>

    fun partitionFor(key: String): Int
    fun createConsumer(
        projectRoot: String,
        operation: Operation2,
        message: KafkaMessage,
        strict: Boolean,
        expectedMessage: KafkaMessage
    ): Pair<KafkaMessage, SendReceiveResult>
}
