/*
 * Function object that, given a coroutine scope, starts a subscribe wait on the handler and
 * returns the message paired with its send-receive result.
 */
package io.ralraro.kafka.exchange

import io.ralraro.kafka.example.KafkaMessage
import io.ralraro.kafka.example.OperationType
import io.ralraro.kafka.example.SendReceiveMessageResult as SendReceiveResult
import io.ralraro.kafka.messagecount.TopicHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class AsyncSubscribe(
    private val handler: TopicHandler,
    private val messages: List<KafkaMessage>,
    private val scenario: KafkaMessageScenario,
    private val message: KafkaMessage,
) : suspend (CoroutineScope) -> Pair<KafkaMessage, SendReceiveResult> {
    // Subscribes to the topic of the first message in the given scope and waits for the outcome
    override suspend fun invoke(scope: CoroutineScope): Pair<KafkaMessage, SendReceiveResult> {
        // Awaiting right after async means the caller suspends until the handler finishes, and any
        // failure is rethrown from await.
        val job =
            scope.async {
                // first() throws if messages is empty.
                handler.awaitMessageOnTopic(
                    messages.first().topic,
                    OperationType.SUBSCRIBE,
                    messages.first(),
                    scenario.isPartial,
                    message,
                )
            }
        return job.await()
    }
}
