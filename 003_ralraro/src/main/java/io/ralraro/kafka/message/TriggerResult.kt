/*
 * Holds one validation result per message and merges them all into one Result.
 */
package io.ralraro.kafka.message

import io.ralraro.core.Result
import io.ralraro.kafka.message2.KafkaMessage as ValidatedMessage

data class TriggerResult(val messageValidationResults: List<Pair<Result, ValidatedMessage>>) {
    /**
     * Only the Result halves are passed to Result.fromResults. The messages are left out.
     */
    fun combine(): Result = Result.fromResults(messageValidationResults.map { it.first })
}
