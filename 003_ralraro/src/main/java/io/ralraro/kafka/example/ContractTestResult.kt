/*
 * Holds one contract test outcome and merges the request, reply and own error texts into one
 * summary and a failure count.
 */
package io.ralraro.kafka.example

import io.ralraro.kafka.overlay.lineSeparator

data class ContractTestResult(
    val specificationName: String,
    val isSuccess: Boolean,
    val testBreakdown: ContractTestBreakdown,
    val duration: Duration,
    val errorMessage: String = "",
) {
    /**
     * Puts the new message first and any non-blank existing one after it on a new line, returning
     * a copy.
     */
    fun withErrorDetail(errorMessage: String): ContractTestResult {
        val sb = StringBuilder()
        sb.append(errorMessage)
        if (this.errorMessage.isNotBlank()) {
            sb.append(System.lineSeparator())
            sb.append(this.errorMessage)
        }

        return copy(errorMessage = sb.toString())
    }

    fun summarize(): String {
        val requestError: String = testBreakdown.request?.errorMessage.orEmpty()
        // Each reply also adds a trailing separator, so replies A and B give A, sep, sep, B, sep.
        val replyError: String = testBreakdown.replies?.joinToString(separator = lineSeparator) {
            it.errorMessage + lineSeparator
        } ?: ""

        val sb = StringBuilder()
        // Each non-blank part gets a leading separator, so non-empty output starts with one.
        if (requestError.isNotBlank()) {
            sb.append(lineSeparator)
            sb.append(requestError)
        }

        if (replyError.isNotBlank()) {
            sb.append(lineSeparator)
            sb.append(replyError)
        }

        if (errorMessage.isNotBlank()) {
            sb.append(lineSeparator)
            sb.append(errorMessage)
        }

        return sb.toString()
    }

    fun countFailures(): Int {
        // A null request or reply list counts zero, so a failing request plus two failing replies
        // gives 3.
        val requestEvaluation: Int = if (testBreakdown.request?.hasError() == true) 1 else 0
        val replyEvaluation: Int = testBreakdown.replies?.count {
            it.hasError()
        } ?: 0

        return requestEvaluation + replyEvaluation
    }
}
