/*
 * Wraps a string in double quotes and does not escape any quotes it already contains.
 */
package io.ralraro.kafka.messagecount

object QuoteString : (String) -> CharSequence {
    override fun invoke(string: String): CharSequence {
        return "\"$string\""
    }
}
