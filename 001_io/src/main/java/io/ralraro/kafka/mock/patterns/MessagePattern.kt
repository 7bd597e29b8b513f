/*
 * Pairs an optional payload pattern with an optional headers pattern to parse raw message data
 * into typed values, match parsed values, and derive a concretely typed copy. Parsing and matching
 * use only the parts whose pattern is set, so a null pattern yields a null part and adds no
 * result.
 */
package io.ralraro.kafka.mock.patterns

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.kafka.mock.model.MessageData
import io.ralraro.kafka.mock.model.MessageValue

class MessagePattern(
    val payloadPattern: Pattern? = null,
    val headersPattern: Pattern? = null
) {
    fun parse(message: MessageData, resolver: Resolver): MessageValue {
        val payloadValue = payloadPattern?.parse(message.payload, resolver)
        val headersValue = headersPattern?.let {
            // Empty headers become an empty object without consulting the pattern.
            if (message.headers.isEmpty()) {
                JSONObjectValue()
            } else {
                // The headers pattern must be a JSONObjectPattern here, or the cast throws.
                val jsonPattern = it as JSONObjectPattern
                val headersMap = parsedJSONObject(message.headers).jsonObject.mapValues { it.value.toStringLiteral() }

                // Each header value is parsed by the pattern under its name or its optional
                // "name?" key; headers with neither key stay plain strings.
                JSONObjectValue(
                    headersMap.mapValues { (header, value) ->
                        findKeyOrOptionalKey(header, jsonPattern.pattern)?.let { key ->
                            jsonPattern.pattern.getValue(key).parse(value, resolver)
                        } ?: StringValue(value)
                    }
                )

            }
        }

        return MessageValue(payloadValue, headersValue)
    }

    private fun <T> findExactKey(key: String, map: Map<String, T>): String? {
        return key.takeIf(map::containsKey)
    }

    private fun findKeyOrOptionalKey(key: String, typePatterns: Map<String, Pattern>): String? {
        // Prefers the exact key, so header "id" falls back to "id?" only when "id" is absent.
        return (findExactKey(key, typePatterns) ?: findExactKey("$key?", typePatterns))
    }

    fun matches(message: MessageValue, resolver: Resolver): Result {
        val resultsList = listOfNotNull(
            payloadPattern?.let {
                it.matches(message.payload, resolver).breadCrumb("PAYLOAD")
            }
        ) + listOfNotNull(
            headersPattern?.let {
                it.matches(message.headers, resolver).breadCrumb("HEADERS")
            }
        )

        val failures = resultsList.filterIsInstance<Result.Failure>()
        // Succeeds unless a part fails; all failures are combined, each tagged PAYLOAD or HEADERS.
        return if (failures.isEmpty()) {
            Result.Success()
        } else {
            Result.Failure.fromFailures(failures)
        }
    }

    // Parse the same message against this pattern but with concrete types
    fun parseToType(message: MessageData, resolver: Resolver): MessagePattern {
        return MessagePattern(
            payloadPattern?.parseToType(message.payload, resolver),
            headersPattern?.parseToType(message.headers, resolver)
        )
    }
}
