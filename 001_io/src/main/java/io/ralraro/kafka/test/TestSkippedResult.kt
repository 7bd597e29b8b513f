package io.ralraro.kafka.test

import io.ralraro.core.Result

data class TestSkippedResult(
    override val requestTopic: String,
    val replyTopic: String,
    val result: Result?
) : TestResult {
    override fun ran(): Boolean {
        return false
    }

    override fun success(): Boolean {
        return false
    }

    override fun failed(): Boolean {
        return false
    }

    override fun skipped(): Boolean {
        return true
    }

    override val duration: Duration = Duration(0L)
}
