/*
 * Pairs an optional payload pattern with an optional headers pattern and applies each one to a
 * message. parse and matches turn raw message data into values and then check those values.
 * parseToType, newBasedOn and negativeBasedOn build new MessagePattern instances, and the last two
 * keep the headers pattern unchanged. generate and generatePayload produce payload text. A null
 * pattern makes its part of the message be skipped.
 */
package io.ralraro.async.patterns

import io.ralraro.async.models.MessageData
import io.ralraro.async.models.MessageExample
import io.ralraro.async.models.MessageValue
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.Row
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

class MessagePattern(
    val payloadPattern: Pattern? = null,
    val headersPattern: Pattern? = null
) {
    fun parse(message: MessageData, resolver: Resolver): MessageValue {
        return MessageValue(
            payloadPattern?.parse(message.payload, resolver),
            headersPattern?.let { pattern ->
                if (message.headers.isEmpty())
                    JSONObjectValue()
                else {
                    // Present headers require headersPattern to be a JSONObjectPattern, since any
                    // other type makes this cast throw.
                    val headerPatterns = (pattern as JSONObjectPattern).pattern
                    // Every header value is first reduced to its string literal, so each pattern
                    // below parses from text.
                    val value = message.headers.parsedJSONObject().jsonObject.mapValues {
                        it.value.toStringLiteral()
                    }.mapValues { (key, value) ->
                        val patternKey = findKeyOrOptional(key, headerPatterns)
                        when {
                            patternKey != null -> headerPatterns.getValue(patternKey).parse(value, resolver)
                            else -> StringValue(value)
                        }
                    }

                    JSONObjectValue(value)
                }
            }
        )
    }

    private fun <T> findKey(key: String, map: Map<String, T>): String? {
        return if(map.containsKey(key)) key
        else null
    }

    // Optional keys are stored with a trailing "?"
    private fun findKeyOrOptional(key: String, map: Map<String, Pattern>): String? {
        return findKey(key, map) ?: findKey("${key}?", map)
    }

    fun matches(message: MessageValue, resolver: Resolver): Result {
        // listOfNotNull drops the part of any null pattern, so a MessagePattern with neither
        // pattern always returns Success.
        return listOfNotNull(
            payloadPattern?.let {
                // The breadcrumb labels a failure with the part of the message it came from.
                it.matches(message.payload, resolver).breadCrumb("PAYLOAD")
            },
            headersPattern?.matches(message.headers, resolver)?.breadCrumb("HEADERS")
        ).filterIsInstance<Result.Failure>().let {
            if (it.isEmpty()) {
                Result.Success()
            } else {
                Result.Failure.fromFailures(it)
            }
        }
    }

    fun parseToType(message: MessageData, resolver: Resolver): MessagePattern {
        val parsedPayloadPattern =
            payloadPattern?.parseToType(message.payload, resolver)
        val parsedHeaderPattern =
            headersPattern?.parseToType(message.headers, resolver)
        return MessagePattern(parsedPayloadPattern, parsedHeaderPattern)
    }

    fun generate(message: MessageExample, resolver: Resolver): MessageExample? {
        var messageValue: Value? = null

        // With no payload pattern the example is not copied, and null is returned.
        if(payloadPattern == null) return null

        // Generation runs under cycle prevention for the payload pattern, and the value is
        // captured through the lambda.
        resolver.withCyclePrevention(payloadPattern) { cyclePreventedResolver ->
            messageValue = payloadPattern.generate(cyclePreventedResolver)
        }

        // If no value was assigned, the payload becomes an empty string.
        return message.copy(payload = messageValue?.toStringLiteral() ?: "")
    }

    fun generatePayload(resolver: Resolver): String {
        return payloadPattern?.generate(resolver)?.toStringLiteral() ?: ""
    }

    fun generateHeaders(resolver: Resolver): Map<String, String> {
        // Always returns an empty map.
        return mapOf()
    }

    fun newBasedOn(messagePayload: String, resolver: Resolver): Sequence<MessagePattern> {
        // Variants are built from an empty Row, and each one keeps the current headersPattern.
        val patternsAndSamples = payloadPattern?.newBasedOn(Row(), resolver) ?: emptySequence()
        return patternsAndSamples.map { MessagePattern(it.value, headersPattern) }
    }

    fun negativeBasedOn(messagePayload: String, resolver: Resolver): Sequence<MessagePattern> {
        // The copied resolver is set to negative mode before the payload variants are generated.
        val newResolver = resolver.copy(isNegative = true)
        val patternsAndSamples = payloadPattern?.negativeBasedOn(Row(), newResolver) ?: emptySequence()
        return patternsAndSamples.map { MessagePattern(it.value, headersPattern) }
    }
}
