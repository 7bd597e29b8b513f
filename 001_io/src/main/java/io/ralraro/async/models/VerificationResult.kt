package io.ralraro.async.models

import kotlin.collections.emptyList

class VerificationResult(
    val success: Boolean,
    val errors: List<String> = emptyList(),
    val messagePayload: String = "-"
)
