/*
 * Holds one named example of a message on a channel for an operation, with a payload and optional
 * headers, trigger, pattern and side-effect check.
 */
package io.ralraro.kafka.asyncapi.conversion

import io.ralraro.kafka.async.model.RalraroSideEffect
import io.ralraro.kafka.async.model.RalraroTrigger
import io.ralraro.kafka.avro.pattern.MessagePattern

data class AsyncExample(
    val name: String,
    val channelName: String,
    val operation: String,
    val payload: String,
    val headers: Map<String, String> = emptyMap(),
    val trigger: RalraroTrigger? = null,
    val pattern: MessagePattern? = null,
    val sideEffectCheck: RalraroSideEffect? = null
)
