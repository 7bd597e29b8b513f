/*
 * Records the trigger result and send outcome of a request message for requestTopic.
 */
package io.ralraro.kafka.outcome

import io.ralraro.kafka.message.TriggerResult

data class RequestMessageInfo(
    val requestTopic: String,
    val triggerResult: TriggerResult,
    val requestMessageSent: MessageSent?
) {
    /**
     * Requires the combined trigger result to succeed, and the request to have been sent without
     * error.
     */
    fun isSuccessful(): Boolean = triggerResult.combine().isSuccess() &&
            requestMessageSent != null && requestMessageSent.errorMessage == null
}
