package io.ralraro.kafka.messagecount

import io.ralraro.async.models.VerificationResult
import io.ralraro.kafka.example.Expectation
import io.ralraro.kafka.example.KafkaMessage
import io.ralraro.kafka.example.OperationType
import io.ralraro.kafka.example.SendReceiveMessageResult as SendReceiveResult
import io.ralraro.kafka.exchange.AsyncContractTest

interface TopicHandler {
    fun reset()
    fun openSession(multipleInstances: Boolean): VerificationResult
    fun createProducer(
        bootstrapServers: String, operation: OperationType, message: KafkaMessage
    ): SendReceiveResult

    fun publishAll(expectationList: List<Expectation>)

    fun readRecords(): Sequence<AsyncContractTest>

    fun partitionFor(key: String): Int
    fun createConsumer(
        projectRoot: String,
        operation: OperationType,
        message: KafkaMessage,
        strict: Boolean,
        expectedMessage: KafkaMessage
    ): Pair<KafkaMessage, SendReceiveResult>
}
