package io.ralraro.kafka.mock.spec

fun withoutOptionality(key: String): String {
    return key.removeSuffix("?")
}
