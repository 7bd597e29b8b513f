/*
 * Function object that, when invoked, runs the scenario's collection over its receive messages and
 * stores the list in a shared atomic reference for other coroutines to read.
 */
package io.ralraro.kafka.exchange

import io.ralraro.kafka.example.KafkaMessage
import io.ralraro.kafka.example.SendReceiveMessageResult as SendReceiveResult
import io.ralraro.kafka.messagecount.TopicHandler
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.atomic.AtomicReference

internal class CollectResults(
    private val results: AtomicReference<List<Pair<KafkaMessage, SendReceiveResult>>?>,
    private val scenario: KafkaMessageScenario,
    private val handler: TopicHandler,
    private val message: KafkaMessage,
) : suspend (CoroutineScope) -> Unit {
    // Collects the messages for the scenario's subscriptions into the shared reference
    override suspend fun invoke(scope: CoroutineScope) {
        // set replaces any earlier list rather than merging with it.
        results.set(scenario.collectMessages(scenario.receiveMessages, handler, message))
    }
}
