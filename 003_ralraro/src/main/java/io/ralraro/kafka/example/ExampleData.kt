/*
 * Holds an optional Value and an optional JSON object value, both null unless supplied.
 */
package io.ralraro.kafka.example

import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

class ExampleData(
    val value: Value? = null,
    val jsonValue: JSONObjectValue? = null
)
