/*
 * Jackson-bound record of the message count expected on one topic; headers default to an empty map
 * and body to null.
 */
package io.ralraro.kafka

import com.fasterxml.jackson.annotation.JsonProperty

data class Expectation(
    @JsonProperty("topic") val topic: String,
    @JsonProperty("count") val count: Int,
    @JsonProperty("headers") val headers: Map<String, String> = emptyMap(),
    @JsonProperty("body") val body: String? = null
)
