/*
 * Carries a success flag, any error texts, and a payload that defaults to "-".
 */
package io.ralraro.async.models

class VerificationResult(
    val success: Boolean,
    val errors: List<String> = emptyList(),
    val messagePayload: String = "-"
)
