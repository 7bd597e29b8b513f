/*
 * Carries a success flag and error messages, defaulting to none.
 */
package io.ralraro.kafka

class VerificationResult(
    val success: Boolean,
    val errors: List<String> = emptyList()
)
