/*
 * Wraps a string in double quotes without escaping any quotes inside it.
 */
package io.ralraro.kafka.message

internal object QuoteString : (String) -> CharSequence {
    override fun invoke(string: String): CharSequence {
        return "\"$string\""
    }
}
