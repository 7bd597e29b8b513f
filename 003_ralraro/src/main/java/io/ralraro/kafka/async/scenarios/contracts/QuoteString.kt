package io.ralraro.kafka.async.scenarios.contracts

internal object AClosure : (String) -> CharSequence {
    override fun invoke(requestPart: String) = "\"" + requestPart + "\""
}
