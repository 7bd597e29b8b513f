/*
 * Checks a generated value against an example value and reports all mismatches at once, one per
 * line.
 */
package io.ralraro.kafka.engine.core.async.matcher

import io.ralraro.core.Result
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

object ValueResultMatcher {
    // Success when every key of the (partial) example holds the same value in the generated message
    fun match(expected: Value, generated: Value, actualExample: Value, headers: JSONObjectValue): Result {
        if (actualExample !is JSONObjectValue || generated !is JSONObjectValue) {
            // Unless both values are JSON objects, they must be equal as a whole; for example, a
            // string example against an object fails.
            return if (actualExample == generated) Result.Success()
            else Result.Failure("Expected ${actualExample.toStringLiteral()} but got ${generated.toStringLiteral()}")
        }

        // Only top-level keys are compared, with nested values compared by equality. Extra
        // generated keys pass, and a missing key reports "nothing".
        val mismatches = actualExample.jsonObject.filter { (key, value) -> generated.jsonObject[key] != value }.map { (key, value) ->
            "Expected key $key to be ${value.toStringLiteral()} but got ${generated.jsonObject[key]?.toStringLiteral() ?: "nothing"}"
        }

        return if (mismatches.isEmpty()) Result.Success()
        else Result.Failure(mismatches.joinToString(System.lineSeparator()))
    }
}
