/*
 * Result for a test stopped by an unmet precondition. It reports as not executed, not successful
 * and not failed, with zero duration.
 */
package io.ralraro.kafka.outcome

import io.ralraro.kafka.message.TriggerResult

data class TestPreconditionNotMetResult(
    override val requestTopic: String,
    val payload: String,
    val preconditionError: String
) : TestResult {
    /**
     * Derives the error text by combining the trigger result and taking its report string.
     */
    constructor(
        requestTopic: String,
        payload: String,
        triggerResult: TriggerResult
    ) : this(requestTopic, payload, triggerResult.combine().reportString())

    override val duration: ElapsedTime = ElapsedTime(milliseconds = 0)

    override val isExecuted: Boolean
        get() = false

    override val isSuccessful: Boolean
        get() = false

    override val hasFailed: Boolean
        get() = false

    override val isSkipped: Boolean
        get() = false

    override val isPreconditionNotMet: Boolean
        get() = true
}
