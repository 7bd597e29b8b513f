package io.ralraro.kafka.mock.model

import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

// Represents a parsed Kafka message with values
class MessageValue(
    val payload: Value? = null,
    val headers: JSONObjectValue? = null
)
