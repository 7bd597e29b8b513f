package io.ralraro.kafka.test

import io.ralraro.core.value.JSONObjectValue

data class UpdateSuccess(override val value: JSONObjectValue) : UpdateResult
