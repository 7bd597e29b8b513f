/*
 * Shared status view of test outcomes. isPreconditionNotMet stays false unless an implementation
 * overrides it, and shortTopicName is derived from requestTopic.
 */
package io.ralraro.kafka.outcome

sealed interface TestResult {
    val requestTopic: String
    val duration: ElapsedTime
    val isExecuted: Boolean
    val isSuccessful: Boolean
    val hasFailed: Boolean
    val isSkipped: Boolean
    val isPreconditionNotMet: Boolean
        get() = false

    val shortTopicName: String
        get() = lastSegment(requestTopic)
}
