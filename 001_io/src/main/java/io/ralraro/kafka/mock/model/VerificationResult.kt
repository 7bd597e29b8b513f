package io.ralraro.kafka.mock.model

// Verification result
class VerificationResult(
    val success: Boolean,
    val errors: List<String> = emptyList()
)
