package io.ralraro.async.test

import io.ralraro.async.executor.AsyncTestExecutor
import io.ralraro.async.models.KafkaMessage
import io.ralraro.async.models.OperationType
import io.ralraro.async.models.SendReceiveMessageResult
import kotlinx.coroutines.CoroutineScope

// Waits for the reply to the sent message on the first subscribe topic
internal class SendReceiveContractTestAwaitMessagesInParallelDeferredResultsClosure1x1(
    private val testExecutor: AsyncTestExecutor,
    private val receiveMessages: List<KafkaMessage>,
    private val test: SendReceiveContractTest,
    private val sendMessage: KafkaMessage
) : suspend (CoroutineScope) -> Pair<KafkaMessage, SendReceiveMessageResult> {

    override suspend fun invoke(scope: CoroutineScope): Pair<KafkaMessage, SendReceiveMessageResult> {
        return testExecutor.awaitMessageOnTopic(
            receiveMessages.first().topic,
            OperationType.SUBSCRIBE,
            receiveMessages.first(),
            test.isPartial,
            sendMessage
        )
    }
}
