/*
 * Shape of an example file as decoded by kotlinx serialization: one required message, an optional
 * list of further messages and an optional name.
 */
package io.ralraro.kafka.example

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

@Serializable
data class ExampleFile(
    val name: String? = null,
    val message: ExampleMessage,
    val messages: List<ExampleMessage> = emptyList()
) {
    @Serializable
    data class ExampleMessage(
        val topic: String,
        val payload: JsonElement,
        @SerialName("headers")
        val correlationHeaders: Map<String, JsonElement> = emptyMap()
    ) {
        // Header values as strings; string values lose their quotes
        val headers: Map<String, String>
            get() = correlationHeaders.mapValues { (_, value) ->
                if (value is JsonPrimitive && value.isString) value.content else value.toString()
            }
    }
}
