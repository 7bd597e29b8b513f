/*
 * Wraps the given string in double quotes as a function object.
 */
package io.ralraro.kafka.async.scenarios.contracts

internal object QuoteString : (String) -> CharSequence {
    override fun invoke(requestPart: String) = "\"" + requestPart + "\""
}
