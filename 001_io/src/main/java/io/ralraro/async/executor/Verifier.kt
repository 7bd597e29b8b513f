/*
 * Compares expected per-topic message counts with the counts actually received, and turns each
 * mismatch into a readable error. result drives verifyCounts, which walks only the expected
 * topics. describeMismatch then picks one of three wordings based on how many schema-invalid
 * messages arrived on that topic. Mismatch messages build up in one list that persists across
 * calls.
 */
package io.ralraro.async.executor

import io.ralraro.async.models.KafkaMessageError
import io.ralraro.async.models.VerificationResult

class Verifier(
    private val expectations: Map<String, Int>,
    private val topicMessageCounts: Map<String, Int>,
    private val invalidMessages: List<KafkaMessageError>
) {
    /**
     * Shared by verifyCounts and result, so each call to result runs the check again and appends
     * to this same list.
     */
    private val errors = mutableListOf<String>()
    fun result(): VerificationResult {
        verifyCounts()
        return if (errors.isEmpty()) {
            VerificationResult(success = true)
        } else {
            VerificationResult(success = false, errors = errors)
        }
    }

    private fun verifyCounts() {
        // Topics that were received but are absent from expectations are never reported, and a
        // topic never received counts as 0.
        expectations.forEach { (topic, expectedCount) ->
            val actualCount = topicMessageCounts.getOrDefault(topic, 0)
            if (expectedCount != actualCount) {
                errors.add(describeMismatch(expectedCount, actualCount, topic))
            }
        }
    }

    private fun describeMismatch(expectedCount: Int, actualCount: Int, topic: String): String {
        val invalidCount = countInvalidMessages(topic)
        // For example, expected 2, actual 0 and one invalid message on the topic gives "Expected 2
        // messages on topic: t, but received 1 message with invalid schema".
        return when {
            invalidCount == 0 -> describeCountMismatch(expectedCount, actualCount, topic)
            actualCount > 0 -> describeMismatchWithInvalid(
                expectedCount, actualCount, invalidCount, topic
            )

            else -> describeInvalidOnlyMismatch(expectedCount, invalidCount, topic)
        }
    }

    private fun describeCount(count: Int): String {
        // Zero or negative counts read "no messages", 1 gives "1 message" and 3 gives "3
        // messages".
        return if (count <= 0) {
            "no messages"
        } else {
            "$count message${if (count == 1) "" else "s"}"
        }
    }

    private fun countInvalidMessages(topic: String): Int {
        return invalidMessages
            .count { it.kafkaMessage.topic == topic }
    }

    private fun describeCountMismatch(
        expectedCount: Int, actualCount: Int, topic: String
    ): String {
        return "Expected " + describeCount(expectedCount) + " on topic: " + topic + ", but received " + describeCount(
            actualCount
        )
    }

    private fun describeMismatchWithInvalid(
        expectedCount: Int, actualCount: Int, invalidCount: Int, topic: String
    ): String {
        return ("Expected " + describeCount(expectedCount) + " on topic: " + topic + ", but received "
                + describeCount(actualCount) + " with valid schema and " + describeCount(invalidCount) + " with invalid schema")
    }

    private fun describeInvalidOnlyMismatch(
        expectedCount: Int, invalidCount: Int, topic: String
    ): String {
        return "Expected " + describeCount(expectedCount) + " on topic: " + topic + ", but received " + describeCount(
            invalidCount
        ) + " with invalid schema"
    }
}
