package io.ralraro.async.spec

const val EXTENDED_SCHEMA = "EXTENDED_SCHEMA"

fun withoutOptionality(key: String): String {
    return key.removeSuffix("?")
}
