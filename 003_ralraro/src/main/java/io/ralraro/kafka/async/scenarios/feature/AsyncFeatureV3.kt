/*
 * Groups a feature's example scenarios with its async operation patterns and resolver, and answers
 * topic, example, reply and pattern lookups. Topics combine operation channels and reply channels
 * with scenario topic names. Examples come from every scenario, and pattern lookups return the
 * matched message pattern paired with the shared resolver.
 */
package io.ralraro.kafka.async.scenarios.feature

import io.ralraro.core.Resolver
import io.ralraro.kafka.outcome.ExampleWriter
import io.ralraro.kafka.example.channel.ExampleProvider
import io.ralraro.kafka.example.channel.SendReceiveScenario
import io.ralraro.kafka.exchange.AsyncContractTest as KafkaExample
import io.ralraro.kafka.example.KafkaMessage
import io.ralraro.kafka.avro.pattern.MessagePattern
import io.ralraro.kafka.async.model.AsyncOperationPattern
import io.ralraro.kafka.async.model.ChannelAction

data class AsyncFeatureV3(
    val scenarios: List<ExampleProvider>,
    private val resolver: Resolver,
    private val asyncOperationPatterns: List<AsyncOperationPattern>
) {
    val topics: List<String>
        get() = (asyncOperationPatterns.flatMap { listOf(it.channel, it.replyChannel) } + scenarioTopics()).distinct()

    fun scenarioTopics(): List<String> {
        return scenarios.flatMap { it.topicNames }
    }

    fun getExamples(exampleWriter: ExampleWriter? = null): List<KafkaExample> {
        return this.scenarios.flatMap {
            it.createExamples(exampleWriter)
        }
    }

    /**
     * Returns the first reply of the first send-receive scenario whose send message matches, or
     * null when none matches or its reply list is empty.
     */
    fun findReplyFor(message: KafkaMessage): KafkaMessage? {
        return scenarios
            .filterIsInstance<SendReceiveScenario>()
            .find { it.sendMessage.matches(message) }
            ?.receiveMessages
            ?.firstOrNull()
    }

    fun findOperationPattern(channelName: String, direction: String): Pair<MessagePattern, Resolver>? {
        // Any direction other than exactly "send" counts as receive, so "Send" maps to RECEIVE.
        val action = if (direction == "send") ChannelAction.SEND else ChannelAction.RECEIVE

        // Check main message pattern
        val mainMessagePattern = asyncOperationPatterns
            .find { it.channel == channelName && it.action == action }
            ?.messagePattern

        // Check reply message pattern for SEND actions
        val replyMessagePattern = if (action == ChannelAction.SEND) {
            asyncOperationPatterns
                .find { it.replyChannel == channelName }
                ?.replyMessagePattern
        } else null

        // The main pattern wins, and the reply pattern is used only for send lookups when no main
        // pattern matched.
        val finalPattern = mainMessagePattern ?: replyMessagePattern

        return if (finalPattern != null) {
            Pair(finalPattern, resolver)
        } else {
            null
        }
    }
}
