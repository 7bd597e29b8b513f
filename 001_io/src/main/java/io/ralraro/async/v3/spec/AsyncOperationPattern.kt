/*
 * Bundles one async operation's channel, action and reply channel with message and reply patterns,
 * examples and correlation id locations; equality comes from the data class.
 */
package io.ralraro.async.v3.spec

import io.ralraro.async.models.MessageExample
import io.ralraro.async.patterns.MessagePattern

data class AsyncOperationPattern(
    val operationName: String,
    val channel: String,
    val action: AsyncAction,
    val replyChannel: String,
    val messagePattern: MessagePattern,
    val replyMessagePattern: MessagePattern,
    val messageExamples: List<MessageExample>,
    val replyMessageExamples: List<MessageExample>,
    val correlationIdLocation: String,
    val replyCorrelationIdLocation: String
)
