/*
 * Holds each message's validation result and merges them into one overall Result.
 */
package io.ralraro.kafka.mock

import io.ralraro.core.Result
import io.ralraro.kafka.mock.model.MessageData

data class TriggerResult(val messageValidationResults: List<Pair<Result, MessageData>>) {
    fun result(): Result {
        // Drops the MessageData and combines only the Result halves.
        return Result.fromResults(messageValidationResults.map { it.first })
    }
}
