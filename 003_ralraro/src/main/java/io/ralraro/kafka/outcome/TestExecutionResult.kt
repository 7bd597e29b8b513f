/*
 * Result of a test that ran. It always counts as executed and never as skipped, and it passes only
 * when the breakdown is valid and no verification errors were collected.
 */
package io.ralraro.kafka.outcome

data class TestExecutionResult(
    override val requestTopic: String,
    val replyTopic: String,
    val verificationErrors: List<String>,
    val breakDown: TestReportBreakdown,
    override val duration: ElapsedTime
) : TestResult {
    override val isExecuted: Boolean
        get() = true

    override val isSuccessful: Boolean
        get() = breakDown.isValid && verificationErrors.isEmpty()

    override val hasFailed: Boolean
        get() = !isSuccessful

    override val isSkipped: Boolean
        get() = false
}
