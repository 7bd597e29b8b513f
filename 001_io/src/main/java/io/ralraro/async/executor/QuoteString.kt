package io.ralraro.async.executor

// Wraps a value in double quotes.
internal object QuoteString : (String) -> CharSequence {
    /**
     * For "orders" this returns "\"orders\"". It serves as a joinToString transform when listing
     * topic names.
     */
    override fun invoke(s: String): CharSequence {
        return "\"$s\""
    }
}
