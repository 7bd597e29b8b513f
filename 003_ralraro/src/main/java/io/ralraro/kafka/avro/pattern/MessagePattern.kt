/*
 * Applies an optional payload pattern and an optional headers pattern to messages. Raw payload and
 * header strings are parsed into example data, matched against the patterns, or used to derive
 * concrete patterns. Generation and the positive or negative variants use only the payload
 * pattern, and each variant carries the headers pattern unchanged.
 */
package io.ralraro.kafka.avro.pattern

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.Row
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.kafka.example.ExampleData
import io.ralraro.kafka.example.MessageExample
import io.ralraro.kafka.example.MessageRef

class MessagePattern(
    val payloadPattern: Pattern? = null,
    val headersPattern: Pattern? = null
) {
    /**
     * A half whose pattern is missing stays null in the result.
     */
    fun parseValues(messageRef: MessageRef, resolver: Resolver): ExampleData {
        val value = payloadPattern?.let { pattern ->
            pattern.parse(messageRef.payload, resolver)
        }

        val headers = headersPattern?.let { headerPattern ->
            if (messageRef.headers.isEmpty()) return@let JSONObjectValue()

            // Requires the headers pattern to be a JSONObjectPattern; any other type makes this
            // cast throw.
            val headerPatternMap = (headerPattern as JSONObjectPattern).pattern
            // Header values become string literals so each can be reparsed by its own field
            // pattern.
            val stringMap = parsedJSONObject(messageRef.headers).jsonObject.mapValues {
                it.value.toStringLiteral()
            }

            // A header named id matches pattern key id, or else id?; headers with no matching key
            // stay plain strings.
            val headerValues = stringMap.mapValues { (key, stringValue) ->
                findMatchingKey(key, headerPatternMap)?.let { matchingKey ->
                    headerPatternMap.getValue(matchingKey).parse(stringValue, resolver)
                } ?: StringValue(stringValue)
            }

            JSONObjectValue(headerValues)
        }

        return ExampleData(value, headers)
    }

    private fun <T> findKey(key: String, map: Map<String, T>): String? {
        if (key in map) {
            return key
        }

        return null
    }

    // Looks up the key as given, then as an optional key ("key?")
    private fun findMatchingKey(key: String, map: Map<String, Pattern>): String? {
        return findKey(key, map) ?: findKey("$key?", map)
    }

    /**
     * Both present halves are checked and tagged PAYLOAD or HEADERS, so all failures are reported
     * together.
     */
    fun matchValues(exampleData: ExampleData, resolver: Resolver): Result {
        val results = listOfNotNull(
            payloadPattern?.let { pattern -> pattern.matches(exampleData.value, resolver).breadCrumb("PAYLOAD") },
            headersPattern?.let {  pattern -> pattern.matches(exampleData.jsonValue, resolver).breadCrumb("HEADERS") },
        )

        val failures = results.filterIsInstance<Result.Failure>()

        return if(failures.isEmpty())
            Result.Success()
        else
            Result.Failure.fromFailures(failures)
    }

    /**
     * Absent halves stay null; present ones are narrowed to this message's actual payload and
     * headers.
     */
    fun parseToTypes(messageRef: MessageRef, resolver: Resolver): MessagePattern {
        return MessagePattern(
            payloadPattern?.parseToType(messageRef.payload, resolver),
            headersPattern?.parseToType(messageRef.headers, resolver)
        )

    }

    fun fillGeneratedValue(messageExample: MessageExample, resolver: Resolver): MessageExample? {
        if (payloadPattern == null)
            return null

        var value: Value? = null
        // value is set inside the lambda; if it stays null, the payload becomes an empty string.
        resolver.withCyclePrevention(payloadPattern) { r  ->
            value = payloadPattern.generate(r)
        }

        val payload = value?.toStringLiteral() ?: ""

        return messageExample.copy(payload = payload)
    }

    /**
     * Unlike fillGeneratedValue, no cycle prevention is applied here.
     */
    fun generateValue(resolver: Resolver): String {
        return payloadPattern?.let {
            val value = it.generate(resolver)
            value?.toStringLiteral() ?: ""
        } ?: ""
    }

    fun generateHeaders(resolver: Resolver): Map<String, String> {
        return emptyMap()
    }

    fun newPatternsBasedOn(key: String, resolver: Resolver): Sequence<MessagePattern> {
        val row = Row()

        // Variants are built with an empty row. Each keeps the current headers pattern, and no
        // payload pattern yields an empty sequence.
        return payloadPattern?.newBasedOn(row, resolver)?.map {
            MessagePattern(it.value, headersPattern)
        } ?: sequenceOf()
    }

    fun negativePatternsBasedOn(key: String, resolver: Resolver): Sequence<MessagePattern> {
        val row = Row()
        // Mirrors newPatternsBasedOn, but uses a resolver copy marked isNegative.
        val negativeResolver = resolver.copy(isNegative = true)

        return payloadPattern?.negativeBasedOn(row, negativeResolver)?.map {
            MessagePattern(it.value, headersPattern)
        } ?: sequenceOf()
    }
}
