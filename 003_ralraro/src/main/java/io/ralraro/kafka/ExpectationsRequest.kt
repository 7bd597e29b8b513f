/*
 * Jackson-bound request pairing a required list of expectations with topic names to ignore, which
 * defaults to an empty list.
 */
package io.ralraro.kafka

import com.fasterxml.jackson.annotation.JsonProperty

data class ExpectationsRequest(
    @JsonProperty("topicsToIgnore")
    val topicsToIgnore: List<String> = emptyList(),
    @JsonProperty("expectations")
    val expectations: List<Expectation>,
)
