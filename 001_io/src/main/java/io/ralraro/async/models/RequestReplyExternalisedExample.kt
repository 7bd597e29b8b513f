/*
 * Holds a serializable request/reply example: one outgoing payload and a list of replies, each
 * with a topic, JSON body and optional headers.
 */
package io.ralraro.async.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNames
import kotlinx.serialization.json.JsonPrimitive

@Serializable
data class RequestReplyExternalisedExample(
    @JsonNames("name")
    val name: String? = null,
    @JsonNames("publish", "receive")
    val publish: ExamplePayload,
    @JsonNames("subscribe", "send")
    val subscribe: List<ExamplePayload>
) {
    @Serializable
    data class ExamplePayload(
        val topic: String,
        val payload: JsonElement,
        val headers: Map<String, JsonElement> = emptyMap()
    ) {
        fun headersAsJsonString(): Map<String, String> = headers.mapValues {
            val value = it.value
            // String primitives lose their JSON quotes ("abc" gives abc), while numbers, objects
            // and JsonNull keep their JSON text (5 gives 5).
            if (value is JsonPrimitive && value.isString) value.content else value.toString()
        }
    }
}
