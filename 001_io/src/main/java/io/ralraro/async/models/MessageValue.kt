/*
 * Holds an optional parsed payload value and optional JSON-object headers.
 */
package io.ralraro.async.models

import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

class MessageValue(
    val payload: Value? = null,
    val headers: JSONObjectValue? = null
)
