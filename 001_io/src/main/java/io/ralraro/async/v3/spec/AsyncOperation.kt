/*
 * Describes one operation with its channel, reply channel, message references and send or receive
 * action, plus optional correlation-id location references.
 */
package io.ralraro.async.v3.spec

data class AsyncOperation(
    val operationName: String,
    val channel: String,
    val replyChannel: String,
    val messageRef: String,
    val replyMessageRef: String,
    val action: AsyncAction,
    val correlationIdLocationRef: String = "",
    val replyCorrelationIdLocationRef: String = ""
)
