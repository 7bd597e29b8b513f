package io.ralraro.kafka.test

data class TestExecutionResult(
    override val requestTopic: String,
    val replyTopic: String,
    val verificationErrors: List<String>,
    val breakDown: TestReportBreakdown,
    override val duration: Duration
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

fun nameFromTopic(topic: String): String {
    return topic.split(".").dropLast(1).last()
}

fun testName(test: ContractTest): String {
    return nameFromTopic(test.requestTopic)
}
