/*
 * Checks a response payload against an expected one: each expected scalar or map becomes an
 * assertion over SEND.PAYLOAD facts, judged with request facts as context.
 */
package io.ralraro.async.v3.validator

import io.ralraro.core.Result
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import io.ralraro.test.ExampleProcessor
import io.ralraro.test.asserts.parsedAssert
import io.ralraro.test.traverse

object ExamplePostValidator {
    fun postValidate(requestPayload: Value, responsePayload: Value, expectedResponsePayload: Value, requestHeaders: JSONObjectValue): Result {
        // Null results from parsedAssert are dropped, so only built conditions get checked.
        val conditions = expectedResponsePayload.traverse(
            onScalar = { value, key -> mapOf(key to parsedAssert("SEND.PAYLOAD", key, value)) },
            onMap = { value, key -> mapOf(key to parsedAssert("SEND.PAYLOAD", key, value)) },
        ).values.filterNotNull()

        // Request payload and headers get RECEIVE prefixes; ExampleProcessor's factStore is added
        // after them.
        val requestFacts = with(ExampleProcessor) {
            requestPayload.toFactStore("RECEIVE.PAYLOAD") + requestHeaders.toFactStore("RECEIVE.HEADERS") + factStore
        }
        val responseFacts = with(ExampleProcessor) { responsePayload.toFactStore("SEND.PAYLOAD") }

        val assertionResults = conditions.map { it.assert(responseFacts, requestFacts) }
        val errors = assertionResults.filterIsInstance<Result.Failure>()

        // With no conditions, there are no failures, so the result is Success.
        if(errors.isEmpty()) return Result.Success()

        return Result.fromFailures(errors)
    }
}
