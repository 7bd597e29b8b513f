/*
 * Compares the expected message count for each topic with the count actually received and turns
 * each difference into a readable message. The list of schema-invalid messages is used to explain
 * why counts fell short. result runs the comparison, which fills the mismatches list, and reports
 * success only when that list is empty.
 */
package io.ralraro.kafka.messagecount

import io.ralraro.async.models.VerificationResult
import io.ralraro.kafka.example.KafkaMessageError

class TopicCountChecker(private val expectedCounts: Map<String, Int>,
                        private val actualCounts: Map<String, Int>,
                        private val invalidMessages: List<KafkaMessageError>) {

    private val mismatches = mutableListOf<String>()

    fun result(): VerificationResult {
        verifyCounts()
        return if (mismatches.isEmpty()) VerificationResult(true)
        else VerificationResult(false, mismatches)
    }

    private fun verifyCounts() {
        // Only topics in expectedCounts are checked, and a topic missing from actualCounts counts
        // as 0. Topics received but not expected are therefore not reported.
        expectedCounts.forEach { (expectedTopic, expectedCount) ->
            val actualCount =
                actualCounts[expectedTopic] ?: 0
            if (expectedCount != actualCount) {
                mismatches.add(describeMismatch(expectedCount, actualCount, expectedTopic))
            }
        }
    }

    private fun describeCount(count: Int) : String {
        // Zero and negative counts both read as "no messages", and a count of 1 takes the
        // singular.
        if (count <= 0 ) {
            return "no messages"
        }
        return if(count == 1) {
            "$count message"
        } else {
            "$count messages"
        }
    }

    private fun countInvalidMessages(topic: String) : Int {
        return invalidMessages.count { it.kafkaMessage.topic == topic }
    }

    /**
     * Picks the wording by how many invalid messages the topic has. None gives the plain count
     * message, some together with valid arrivals gives the mixed message, and invalid messages
     * only gives the schema-only message.
     */
    private fun describeMismatch(expected: Int, actual: Int, topic: String) : String {
        val invalidCount = countInvalidMessages(topic)
        if (invalidCount == 0) {
            return buildMismatchMessage(expected, actual, topic)
        }
        if (actual > 0) {
            return describeMixedMismatch(expected, actual, invalidCount, topic)
        }
        return describeInvalidSchemaOnly(expected, topic)
    }

    private fun buildMismatchMessage(expected: Int, actual: Int, topic: String) : String {
        return "Expected ${describeCount(expected)} on topic: $topic, but received ${describeCount(actual)}"
    }

    private fun describeMixedMismatch(expected: Int, actual: Int, invalid: Int, topic: String) : String {
        return "Expected ${describeCount(expected)} on topic: $topic, but received ${describeCount(actual)} with valid schema and ${describeCount(invalid)} with invalid schema"
    }

    /**
     * The expected count fills both the expected and the received amounts in this message.
     */
    private fun describeInvalidSchemaOnly(count: Int, topic: String) : String {
        val amount = describeCount(count)
        return "Expected $amount on topic: $topic, but received $amount with invalid schema"
    }
}
