package io.ralraro.kafka.test

import io.ralraro.core.value.JSONObjectValue

sealed interface UpdateResult {
    val value: JSONObjectValue
}
