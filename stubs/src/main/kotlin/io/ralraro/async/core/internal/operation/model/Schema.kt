// Small working replacement of the maker's async core (io.ralraro.async.core), written from its callers in 002.
package io.ralraro.async.core.internal.operation.model

import io.ralraro.async.core.internal.message.Message
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.Pattern

enum class PayloadFormat { JSON, TEXT }

// The payload of an operation's message(s): its pattern (from the JSON schema) and its content type.
class Schema(private val payload: Pattern, private val payloadFormat: PayloadFormat) {
    fun payloadPattern(): Pattern = payload

    fun payloadFormat(): PayloadFormat = payloadFormat

    fun matches(message: Message, resolver: Resolver): Result =
        payload.matches(message.parsedPayload(), resolver).breadCrumb("PAYLOAD")
}
