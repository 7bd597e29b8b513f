/*
 * Holds a parsed body value and header object, either possibly null.
 */
package io.ralraro.kafka.message2

import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

class ParsedMessage(
    val body: Value? = null,
    val headers: JSONObjectValue? = null
)
