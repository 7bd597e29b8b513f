package io.ralraro.async.test

import io.ralraro.async.executor.AsyncTestExecutor
import io.ralraro.async.models.KafkaMessage
import io.ralraro.async.models.SendReceiveMessageResult

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope

// Stores the results of awaiting the receive messages into the shared reference
internal class SendReceiveContractTestExecuteClosure(
    private val receivedResults: AtomicReference<List<Pair<KafkaMessage, SendReceiveMessageResult>>?>,
    private val test: SendReceiveContractTest,
    private val executor: AsyncTestExecutor,
    private val message: KafkaMessage,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        receivedResults.set(
            test.awaitMessagesInParallel(
                test.receiveMessages,
                executor,
                message,
            )
        )
    }
}
