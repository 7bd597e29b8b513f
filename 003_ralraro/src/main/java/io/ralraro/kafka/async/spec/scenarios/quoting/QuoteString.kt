/*
 * Surrounds a string with double quotes, returned as a CharSequence.
 */
package io.ralraro.kafka.async.spec.scenarios.quoting

internal object QuoteString : (String) -> CharSequence {
    override fun invoke(s: String) = "\"" + s + "\""
}
