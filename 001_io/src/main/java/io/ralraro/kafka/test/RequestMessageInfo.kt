/*
 * Succeeds only when the trigger result succeeded and a request message was sent with no error.
 */
package io.ralraro.kafka.test

import io.ralraro.kafka.mock.TriggerResult

data class RequestMessageInfo(val requestTopic: String, val triggerResult: TriggerResult, val requestMessageSent: MessageSent?) {
    fun success(): Boolean {
        return triggerResult.result().isSuccess() && requestMessageSent != null && requestMessageSent.errorMessage == null
    }
}
