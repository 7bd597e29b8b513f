package io.ralraro.async.test

import io.ralraro.async.executor.AsyncTestExecutor
import io.ralraro.async.models.KafkaMessage
import io.ralraro.async.models.SendReceiveMessageResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

// Starts the inner async block in the given scope and waits for its result
internal class SendReceiveContractTestAwaitMessagesInParallelDeferredResultsClosure(
    private val executor: AsyncTestExecutor,
    private val list: List<KafkaMessage>,
    private val test: SendReceiveContractTest,
    private val message: KafkaMessage,
) : suspend CoroutineScope.() -> Pair<KafkaMessage, SendReceiveMessageResult> {
    override suspend fun invoke(scope: CoroutineScope): Pair<KafkaMessage, SendReceiveMessageResult> =
        scope.async(
            block = SendReceiveContractTestAwaitMessagesInParallelDeferredResultsClosure1x1(executor, list, test, message),
        ).await()
}
