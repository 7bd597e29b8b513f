package io.ralraro.kafka.test

sealed interface TestResult {
    val requestTopic: String

    fun ran(): Boolean

    fun success(): Boolean

    fun failed(): Boolean

    fun skipped(): Boolean

    fun errored(): Boolean {
        return false
    }

    fun testName(): String {
        return nameFromTopic(requestTopic)
    }

    val duration: Duration
}
