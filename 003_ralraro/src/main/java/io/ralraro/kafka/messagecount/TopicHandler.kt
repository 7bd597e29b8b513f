/*
 * Declares operations for working with Kafka topics: sending a message, registering expectations,
 * counting and awaiting messages per topic, producing contract tests as a lazy sequence, and
 * resetting or stopping with a verification result.
 */
package io.ralraro.kafka.messagecount

import io.ralraro.async.models.VerificationResult
import io.ralraro.kafka.example.Expectation
import io.ralraro.kafka.example.KafkaMessage
import io.ralraro.kafka.example.OperationType
import io.ralraro.kafka.example.SendReceiveMessageResult as SendReceiveResult
import io.ralraro.kafka.exchange.AsyncContractTest

interface TopicHandler {
    fun reset()
    fun stop(deleteTopics: Boolean): VerificationResult
    fun sendMessage(
        topic: String, operationType: OperationType, message: KafkaMessage
    ): SendReceiveResult

    fun addExpectations(expectations: List<Expectation>)

    fun generateContractTests(): Sequence<AsyncContractTest>

    fun getTopicMessageCount(topic: String): Int
    /**
     * Returns a KafkaMessage paired with the send/receive result, so a caller gets both from one
     * call.
     */
    fun awaitMessageOnTopic(
        topic: String,
        operationType: OperationType,
        responseMessage: KafkaMessage,
        isPartial: Boolean,
        requestMessage: KafkaMessage
    ): Pair<KafkaMessage, SendReceiveResult>
}
