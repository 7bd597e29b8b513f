package io.ralraro.kafka.message

internal object GClosure : (String) -> CharSequence {
    override fun invoke(string: String): CharSequence {
        return "\"$string\""
    }
}
