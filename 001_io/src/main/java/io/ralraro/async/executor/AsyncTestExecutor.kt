/*
 * Defines the operations an asynchronous contract-test executor offers: starting and stopping it,
 * sending messages to topics, awaiting response messages, registering expectations, counting
 * messages per topic and generating contract tests. Stopping it returns a verification result.
 */
package io.ralraro.async.executor

import io.ralraro.async.models.Expectation
import io.ralraro.async.models.KafkaMessage
import io.ralraro.async.models.OperationType
import io.ralraro.async.models.SendReceiveMessageResult
import io.ralraro.async.models.VerificationResult
import io.ralraro.async.test.AsyncContractTest

interface AsyncTestExecutor {
    fun start()
    fun stop(deleteTopics: Boolean): VerificationResult
    fun sendMessage(
        topic: String,
        operationType: OperationType,
        message: KafkaMessage
    ): SendReceiveMessageResult

    /**
     * Returns a pair with the received message first and the send/receive result second.
     */
    fun awaitMessageOnTopic(
        topic: String,
        operationType: OperationType,
        responseMessage: KafkaMessage,
        isPartial: Boolean,
        requestMessage: KafkaMessage
    ): Pair<KafkaMessage, SendReceiveMessageResult>

    fun addExpectations(expectations: List<Expectation>)

    fun getTopicMessageCount(topic: String): Int
    fun generateContractTests(): Sequence<AsyncContractTest>
}
