package io.ralraro.kafka.test

import io.ralraro.core.value.JSONObjectValue

data class UpdateFailed(override val value: JSONObjectValue) : UpdateResult
