/*
 * Describes one asynchronous operation: the channel it uses, its reply channel, the message refs
 * for each, a channel action, and an optional trigger and side-effect check.
 */
package io.ralraro.kafka.async.model

data class AsyncOperation(
    val operationName: String,
    val channel: String,
    val replyChannel: String,
    val messageRef: String,
    val replyMessageRef: String,
    val action: ChannelAction,
    val correlationIdLocationRef: String = "",
    val replyCorrelationIdLocationRef: String = "",
    val trigger: RalraroTrigger? = null,
    val sideEffectCheck: RalraroSideEffect? = null
)
