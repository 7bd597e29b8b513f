package io.ralraro.async.v3.spec

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.models.MessageData
import io.ralraro.async.patterns.MessagePattern
import io.ralraro.async.utils.newLine
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import kotlinx.serialization.json.JsonPrimitive

fun List<AsyncOperationPattern>.messagePatternFor(topic: String, action: AsyncAction): MessagePattern? {
    val messagePattern = find { it.channel == topic && it.action == action }?.messagePattern
        ?: find { it.replyChannel == topic && action == AsyncAction.SEND }?.replyMessagePattern

    return messagePattern
}

fun <T> correlationIdFrom(headers: Map<String, T>, replyCorrelationIdLocation: String): String {
    if (!replyCorrelationIdLocation.contains("\$message.header#")) {
        return ""
    }

    val jsonHeaderName = replyCorrelationIdLocation.split("/").last()
    val flattenedHeaders = headers.entries.associate { (key, value) ->
        val stringValue = if (value is JsonPrimitive && value.isString) {
            value.content
        } else {
            value.toString()
        }

        key to stringValue
    }
    return flattenedHeaders[jsonHeaderName] ?: ""
}

fun List<AsyncOperationPattern>.checkIfValidPayload(
    topic: String,
    payload: String,
    headers: Map<String, String>,
    action: AsyncAction,
    resolver: Resolver,
    exampleName: String,
) {
    val messagePattern = messagePatternFor(topic, action) ?: throw ContractException(
        "The provided example '$exampleName''s $action action data is invalid and does not conform to the spec since no corresponding pattern found."
    )
    val headersAsJSON = ObjectMapper().writeValueAsString(headers)
    when (val parsedValue =
        messagePattern.matches(messagePattern.parse(MessageData(payload, headersAsJSON), resolver), resolver)) {
        is Result.Failure -> {
            val error =
                "The provided example '$exampleName''s $action action data is invalid.${newLine}Reason: ${parsedValue.reportString()}"

            logger.log(error)
            throw ContractException(error)
        }

        else -> {}
    }
}
