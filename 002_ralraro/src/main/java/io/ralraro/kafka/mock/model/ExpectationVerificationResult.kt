/*
 * Holds an expectation check outcome that Jackson maps to success and errors fields.
 */
package io.ralraro.kafka.mock.model

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

class ExpectationVerificationResult(
    @JsonProperty("success")
    val success: Boolean,
    @JsonProperty("errors")
    val errors: List<String> = emptyList(),
) {
    /**
     * Joined with the default ", " separator and kept out of JSON, so ["a","b"] gives "a, b".
     */
    @JsonIgnore
    val errorMessage: String = errors.joinToString()
}
