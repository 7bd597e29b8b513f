/*
 * Describes expected messages on a topic: a count, with headers defaulting to empty and body to
 * null.
 */
package io.ralraro.kafka.mock.model

import com.fasterxml.jackson.annotation.JsonProperty

data class Expectation(
    @JsonProperty("topic")
    val topic: String,
    @JsonProperty("count")
    val count: Int,
    val headers: Map<String, String> = emptyMap(),
    val body: String? = null
)
