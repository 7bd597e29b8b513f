/*
 * Uses optional payload and header patterns to turn a raw KafkaMessage into a ParsedMessage, then
 * checks that parsed message against the same patterns. Each part is parsed and matched only when
 * its pattern is set. Failures are tagged PAYLOAD or HEADERS and merged.
 */
package io.ralraro.kafka.channel

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.kafka.message2.KafkaMessage
import io.ralraro.kafka.message2.ParsedMessage

class MessagePatterns(
    val payloadPattern: Pattern? = null,
    val headersPattern: Pattern? = null
){
    
    fun parseMessage(message: KafkaMessage, resolver: Resolver): ParsedMessage {


        val payloadValue = payloadPattern?.parse(message.payload, resolver)

        val headersValue = headersPattern?.let {
            // Empty header text yields an empty object without parsing.
            if (message.headers.isEmpty()) {
                JSONObjectValue()
            } else {
                // The header pattern must be a JSONObjectPattern here, or the cast throws.
                val patternMap = (it as JSONObjectPattern).pattern
                // Each header value is flattened to its string literal so its own pattern can
                // re-parse it.
                val headerMap = message.headers.parsedJSONObject().jsonObject.mapValues {(_, value) -> value.toStringLiteral()}
                // Headers with no matching key, plain or with a trailing "?", are kept as
                // StringValue rather than rejected.
                val value = headerMap.mapValues { (key, value) ->
                    val patternKey = patternMap.findOptionalPatternKey(key)
                    if (patternKey != null) {
                        val pattern = patternMap.getValue(patternKey)
                        pattern.parse(value, resolver)
                    } else {
                        StringValue(value)
                    }
                }

                value.let(::JSONObjectValue)
            }
        }

        return ParsedMessage(payloadValue, headersValue)
    }

    private fun <T> Map<String, T>.findPatternKey(key: String): String? = when {
        this.containsKey(key) -> key
        else -> null
    }

    // Header keys may be declared as optional, i.e. with a trailing "?"
    private fun Map<String, Pattern>.findOptionalPatternKey(key: String): String? {
        // For header "id", key "id" is tried first, then "id?".
        return findPatternKey(key) ?: findPatternKey("$key?")
    }

    fun matchMessage(message: ParsedMessage, resolver: Resolver): Result {
        val payloadResults = payloadPattern?.let { p ->
            listOf(p.matches(message.body, resolver).breadCrumb("PAYLOAD"))
        } ?: emptyList()

        val headerResults = headersPattern?.let { p ->
            listOf(p.matches(message.headers, resolver).breadCrumb("HEADERS"))
        } ?: emptyList()

        // Only failures are kept, so with neither pattern set the result is success.
        val finalResults = (payloadResults + headerResults).filterIsInstance<Result.Failure>()

        return when(finalResults.isEmpty()) {
            true -> Result.Success()
            else -> Result.Failure.fromFailures(finalResults)
        }
    }

    /**
     * Each set pattern is replaced by the type inferred from the matching raw part.
     */
    fun parseToTypes(message: KafkaMessage, resolver: Resolver): MessagePatterns {
        return MessagePatterns(
            payloadPattern?.parseToType(message.payload, resolver),
            headersPattern?.parseToType(message.headers, resolver)
        )
    }
}
