/*
 * Holds a specification's send/receive scenarios and operation patterns and answers lookups over
 * them. Every pattern it finds is returned with the feature's single shared resolver.
 */
package io.ralraro.async.v3.feature

import io.ralraro.async.models.KafkaMessage
import io.ralraro.async.patterns.MessagePattern
import io.ralraro.async.scenario.SendReceiveScenario
import io.ralraro.async.test.AsyncContractTest
import io.ralraro.async.v3.spec.AsyncAction
import io.ralraro.async.v3.spec.AsyncOperationPattern
import io.ralraro.async.v3.spec.messagePatternFor
import io.ralraro.core.Resolver
import io.ralraro.kafka.test.Store

data class AsyncFeatureV3(
    val scenarios: List<SendReceiveScenario>,
    private val resolver: Resolver,
    private val operationPatterns: List<AsyncOperationPattern>
) {
    fun topics(): List<String> {
        // Lists the channel and reply channel of every operation, with duplicates removed.
        return operationPatterns.flatMap { listOf(it.channel, it.replyChannel) }.distinct()
    }

    fun findMessagePatternAndResolver(topic: String, action: String): Pair<MessagePattern, Resolver>? {
        // Only a string equal to AsyncAction.SEND.toString() selects SEND. Any other string, even
        // an unknown one, selects RECEIVE.
        val asyncAction = if (action == AsyncAction.SEND.toString()) AsyncAction.SEND else AsyncAction.RECEIVE
        val messagePattern = operationPatterns.messagePatternFor(topic, asyncAction) ?: return null
        return Pair(messagePattern, resolver)
    }

    fun generateContractTests(store: Store? = null): List<AsyncContractTest> {
        return scenarios.flatMap { it.generateTests(store) }
    }

    fun replyMessageFor(message: KafkaMessage): KafkaMessage? {
        // The first matching scenario wins, and only its first reply is returned. The result is
        // null when no scenario matches or the match has no replies.
        return scenarios.find { it.sendMessage.equalTo(message) }?.receiveMessages?.firstOrNull()
    }
}
