/*
 * Helpers for checking example messages against async operations. findChannel picks the message
 * pattern for a channel and direction. validateAction uses that pattern to parse and match an
 * example payload, and throws ContractException when it fails. headerValue reads one header out of
 * a value map.
 */
package io.ralraro.kafka.async.model

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.kafka.avro.pattern.MessagePattern
import io.ralraro.kafka.example.MessageRef
import io.ralraro.kafka.overlay.lineSeparator
import kotlinx.serialization.json.JsonPrimitive

fun findChannel(
    operations: List<AsyncOperationPattern>,
    channelName: String,
    action: ChannelAction,
): MessagePattern? {
    // A direct channel-and-action match wins; if that yields null and the action is SEND, an
    // operation whose reply channel matches supplies its reply pattern.
    return operations.firstOrNull { operation -> operation.channel == channelName && operation.action == action }?.messagePattern
        ?: operations.firstOrNull { operation -> operation.replyChannel == channelName && ChannelAction.SEND == action }?.replyMessagePattern
}

fun <T> headerValue(map: Map<String, T>, key: String): String {
    // Only keys containing the header marker are read, so '$message.header#/traceId' looks up
    // 'traceId'. String JSON primitives lose their quotes, and any other key gives an empty
    // string.
    return if (key.contains("\$message.header#")) {
        val headerName = key.split("/").last()
        map.mapValues {
            if (it.value is JsonPrimitive && (it.value as JsonPrimitive).isString) (it.value as JsonPrimitive).content else it.value.toString()
        }[headerName] ?: ""
    } else ""
}

fun validateAction(operations: List<AsyncOperationPattern>, channelName: String, messageName: String, payload: Map<String, String>, action: ChannelAction, resolver: Resolver, exampleName: String) {
    val pattern = findChannel(operations, channelName, action) ?: throw ContractException("The provided example '$exampleName''s $action action data is invalid and does not conform to the spec since no corresponding pattern found.")
    // The payload map is serialized to a JSON string before parsing.
    val messageRef = MessageRef(messageName, ObjectMapper().writeValueAsString(payload))
    val parsedValue = pattern.parseValues(messageRef, resolver)
    val result = pattern.matchValues(parsedValue, resolver)

    // A failure is logged and then thrown; success returns silently.
    if (result is Result.Failure) {
        val message = "The provided example '$exampleName''s $action action data is invalid." + lineSeparator + "Reason: " + result.reportString()
        logger.log(message)

        throw ContractException(message)

    }
}
