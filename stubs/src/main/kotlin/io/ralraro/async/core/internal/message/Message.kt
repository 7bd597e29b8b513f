// Small working replacement of the maker's async core (io.ralraro.async.core), written from its callers in 002.
package io.ralraro.async.core.internal.message

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.core.internal.exception.ValidationException
import io.ralraro.async.core.internal.operation.model.Operation
import io.ralraro.async.core.internal.operation.model.PayloadFormat
import io.ralraro.async.core.internal.operation.model.Schema
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.parsedJSON
import io.ralraro.core.pattern.parsedValue
import io.ralraro.core.value.BinaryValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

open class Message(
    private val topic: String,
    private val headers: Map<String, Any> = emptyMap(),
    private val body: Value,
    private val metaData: Map<String, Any> = emptyMap(),
    private val format: PayloadFormat? = null
) {
    fun topic(): String = topic

    fun headers(): Map<String, Any> = headers

    fun payloadValue(): Value = body

    fun metaData(): Map<String, Any> = metaData

    // The value as it goes on the wire (ByteArraySerializer): raw bytes as they are, text as it is, JSON compact.
    fun payload(): ByteArray = when (body) {
        is BinaryValue -> body.byteArray
        is StringValue -> body.string.toByteArray()
        else -> compactJson(body.toStringLiteral()).toByteArray()
    }

    // The payload as a value to match: JSON when it parses as JSON, else a string.
    fun parsedPayload(): Value = when (body) {
        is BinaryValue -> parsedValue(String(body.byteArray))
        else -> body
    }

    fun copy(metaData: Map<String, Any> = this.metaData): Message = Message(topic, headers, body, metaData, format)

    fun withSchema(schema: Schema): Message = formattedAs(schema.payloadFormat())

    fun formattedAs(format: PayloadFormat): Message = Message(topic, headers, body, metaData, format)

    fun toDisplayString(): String {
        val text = String(payload())
        val payloadText = when (format) {
            PayloadFormat.JSON -> runCatching { parsedJSON(text).toStringLiteral() }.getOrDefault(text)
            else -> text
        }
        if (headers.isEmpty()) return payloadText
        return "headers: " + ObjectMapper().writeValueAsString(headers) + System.lineSeparator() + "payload: " + payloadText
    }

    // The candidate whose operation (on this message's topic) the message satisfies; else a ValidationException.
    fun <T> matchOperation(candidates: List<T>, resolver: Resolver, operationOf: (T) -> Operation): T {
        val failures = candidates.map { candidate ->
            val operation = operationOf(candidate)
            val result = if (operation.topic() != topic)
                Result.Failure("The message is on topic '$topic', not on '${operation.topic()}'")
            else
                operation.schema().matches(this, resolver)
            if (result is Result.Success) return candidate
            result.breadCrumb(operation.topic()) as Result.Failure
        }
        throw ValidationException(topic, Result.Failure.fromFailures(failures))
    }

    companion object {
        fun create(
            topic: String,
            message: Map<String, Any> = emptyMap(),
            body: Value,
            metaData: Map<String, Any> = emptyMap()
        ): Message = Message(topic, message, body, metaData)

        private fun compactJson(text: String): String = runCatching { ObjectMapper().readTree(text).toString() }.getOrDefault(text)
    }
}
