package io.ralraro.kafka.test

import io.ralraro.kafka.mock.TriggerResult

data class TestPreconditionNotMetResult(
    override val requestTopic: String,
    val payload: String,
    val preconditionError: String
) : TestResult {
    constructor(requestTopic: String, payload: String, triggerResult: TriggerResult) : this(
        requestTopic,
        payload,
        triggerResult.result().reportString()
    )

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
        return false
    }

    override fun errored(): Boolean {
        return true
    }

    override val duration: Duration = Duration(0L)
}
