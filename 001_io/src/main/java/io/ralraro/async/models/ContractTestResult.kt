/*
 * Records one contract test outcome and derives combined error text and error counts from its
 * breakdown.
 */
package io.ralraro.async.models

import io.ralraro.async.utils.newLine

data class ContractTestResult(
    val specificationName: String,
    val isSuccess: Boolean,
    val testBreakdown: ContractTestBreakdown,
    val duration: Duration,
    val errorMessage: String = ""
) {
    /**
     * Prepends the new message with a platform line separator, so the newest error comes first; a
     * blank existing message is simply replaced.
     */
    fun withErrorMessage(message: String): ContractTestResult {
        val newErrorMessage =
            if(errorMessage.isNotBlank())
                "$message${System.lineSeparator()}$errorMessage"
            else
                message

        return this.copy(errorMessage = newErrorMessage)
    }

    fun consolidatedResultError(): String {
        val requestError = testBreakdown.request?.errorMessage.orEmpty()
        // Each reply adds its error text plus a trailing newLine, joined by newLine.
        val repliesError = testBreakdown.replies?.joinToString(newLine) { "${it.errorMessage}$newLine" }.orEmpty()

        // Request, replies and own message are appended in that order, each only when nonblank and
        // each preceded by newLine.
        return buildString {
            if (requestError.isNotBlank()) append("${newLine}${requestError}")
            if (repliesError.isNotBlank()) append("${newLine}${repliesError}")
            if (errorMessage.isNotBlank()) append("${newLine}$errorMessage")
        }
    }

    fun getErrorCount(): Int {
        // A failing request and two failing replies give 1 + 2 = 3; missing parts count 0.
        val requestErrors = if (testBreakdown.request?.hasError() == true) 1 else 0
        val repliesErrors = testBreakdown.replies?.count { it.hasError() } ?: 0
        return requestErrors + repliesErrors
    }
}
