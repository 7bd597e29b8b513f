/*
 * Holds the request, reply and optional notification expectations. It is valid only when every
 * part that is present is valid.
 */
package io.ralraro.kafka.outcome

data class TestReportBreakdown(
    val request: ExpectationDetail,
    val reply: ExpectationResult,
    val notification: ExpectationResult?
) {
    val isValid: Boolean
        get() = request.isValid &&
            reply.isValid &&
            (notification == null || notification.isValid)
}
