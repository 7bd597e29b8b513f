/*
 * Describes one async operation: its channel, action and reply channel, the request and reply
 * message patterns and examples, and where each side carries its correlation id.
 */
package io.ralraro.kafka.async.model

import io.ralraro.kafka.avro.pattern.MessagePattern
import io.ralraro.kafka.example.MessageExample

/**
 * Callers may omit trigger and sideEffectCheck, which default to null.
 */
data class AsyncOperationPattern(
    val operationName: String,
    val channel: String,
    val action: ChannelAction,
    val replyChannel: String,
    val messagePattern: MessagePattern,
    val replyMessagePattern: MessagePattern,
    val messageExamples: List<MessageExample>,
    val replyMessageExamples: List<MessageExample>,
    val correlationIdLocation: String,
    val replyCorrelationIdLocation: String,
    val trigger: RalraroTrigger? = null,
    val sideEffectCheck: RalraroSideEffect? = null
)
