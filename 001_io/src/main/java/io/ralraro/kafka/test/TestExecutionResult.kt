package io.ralraro.kafka.test

data class TestExecutionResult(
    override val requestTopic: String,
    val replyTopic: String,
    val verificationErrors: List<String>,
    val breakDown: TestReportBreakdown,
    override val duration: io.ralraro.kafka.test.Duration
) : TestResult {
    override fun ran(): Boolean {
        return true
    }

    override fun success(): Boolean {
        return breakDown.success() && verificationErrors.isEmpty()
    }

    override fun failed(): Boolean {
        return !success()
    }

    override fun skipped(): Boolean {
        return false
    }
}
