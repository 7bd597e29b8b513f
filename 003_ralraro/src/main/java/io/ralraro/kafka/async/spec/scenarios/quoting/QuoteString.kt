package io.ralraro.kafka.async.spec.scenarios.quoting

internal object AClosure2 : (String) -> CharSequence {
    override fun invoke(s: String) = "\"" + s + "\""
}
