/*
 * Checks the counts of received Kafka messages per topic against a list of expectations and
 * returns a VerificationResult carrying readable failure texts. verify runs checkExpectations and
 * then checkUnexpectedTopics, and both append to the shared failures list. That list is never
 * cleared, so calling verify a second time on the same instance adds the same texts again. The
 * wording of a count mismatch depends on how many messages on that topic failed schema validation,
 * taken from invalidMessages.
 */
package io.ralraro.kafka.message

import io.ralraro.kafka.Expectation
import io.ralraro.kafka.VerificationResult

class ExpectationVerifier(
    private val expectations: List<Expectation>,
    private val validMessages: List<KafkaMessage>,
    private val topicCounts: Map<String, Int>,
    private val invalidMessages: List<KafkaMessageError>,
    private val specTopics: List<String>,
    private val reportUnexpected: Boolean = true,
    private val ignoredTopics: List<String> = emptyList(),
) {
    /**
     * Collects failure texts from both checks. It becomes the errors list when it is not empty.
     */
    private val failures = mutableListOf<String>()

    fun verify(): VerificationResult {
        return when {
            // An empty expectation list is reported as a failure rather than a pass, and no other
            // check runs.
            hasNoExpectations() -> VerificationResult(
                success = false,
                errors = listOf("Verification error: No expectations were set for verification.")
            )

            else -> {
                checkExpectations()
                checkUnexpectedTopics()
                return if (failures.isEmpty()) VerificationResult(success = true) else VerificationResult(
                    success = false,
                    errors = failures
                )
            }
        }
    }

    private fun hasNoExpectations(): Boolean {
        return expectations.isEmpty()
    }

    private fun checkExpectations() {
        expectations.forEach { expectation ->
            val expectedCount = expectation.count
            // A topic missing from topicCounts counts as zero received, so an expectation of count
            // 0 on a silent topic passes.
            val actualCount = this.topicCounts[expectation.topic] ?: 0

            if (expectedCount != actualCount) {
                failures.add(describeTopicMismatch(expectedCount, actualCount, expectation.topic))
            } else if (expectation.headers.isNotEmpty()) {
                val matchedMessagesCount = validMessages.count {
                    it.topic == expectation.topic && headersMatch(it, expectation.headers)
                }
                if (expectedCount != matchedMessagesCount) {
                    failures.add(
                        describeHeaderMismatch(
                            expectedCount, matchedMessagesCount, expectation.topic, expectation.headers
                        )
                    )
                }
            }
        }
    }

    private fun checkUnexpectedTopics() {
        // Keeps topics that received messages but are neither ignored nor named by any
        // expectation.
        val unexpectedTopics = this.topicCounts
            .filterKeys { !(ignoredTopics.isNotEmpty() && it in ignoredTopics) }
            .filterKeys { topic -> expectations.none { it.topic == topic } }

        unexpectedTopics.forEach { (topic, count) ->
            if (topic in specTopics) {
                failures.add(describeTopicMismatch(0, count, topic))
            } else if (reportUnexpected) {
                val countText = describeMessageCount(count)
                failures.add("Received $countText on topic: $topic which is not present in any specification")
            }
        }
    }

    private fun countInvalidMessages(topic: String): Int {
        return invalidMessages
            .count { invalidMessage -> invalidMessage.kafkaMessage.topic == topic }
    }

    private fun describeTopicMismatch(expectedCount: Int, validMessageCount: Int, topic: String): String {
        val invalidCount = this.countInvalidMessages(topic)

        // With no invalid messages, only the valid count is compared. With both valid and invalid
        // messages, both counts and the error texts are shown. With only invalid messages, just
        // the invalid count and its errors are shown. For example, expected 2, valid 1 and invalid
        // 1 selects describeSchemaMismatch.
        return when {
            invalidCount == 0 -> describeNoValidMessages(expectedCount, validMessageCount, topic)
            validMessageCount > 0 -> describeSchemaMismatch(expectedCount, validMessageCount, invalidCount, topic)
            else -> describeCountMismatch(expectedCount, invalidCount, topic)
        }
    }

    private fun describeHeaderMismatch(
        expectedCount: Int, matchedCount: Int, topic: String, headers: Map<String, String>
    ): String {
        val expectation = describeMessageCount(expectedCount)
        val headersString = headers.entries.joinToString { (header, value) -> "'$header' set as '$value'" }
        // The header check runs only after the counts have matched, so the expected count also
        // stands for the number received here.
        return if (matchedCount == 0) {
            "Expected $expectation on topic: $topic with headers: $headersString, but received $expectation with valid payload schema without the expected headers"
        } else {
            "Expected $expectation on topic: $topic with headers: $headersString, but received $expectation with valid payload schema, with ${
                describeMessageCount(expectedCount - matchedCount)
            } without the expected headers"
        }
    }

    /**
     * Zero and negative counts both read as "no messages".
     */
    private fun describeMessageCount(count: Int): String {
        return when {
            count <= 0 -> "no messages"
            count == 1 -> "$count message"
            else -> "$count messages"
        }
    }

    private fun describeSchemaMismatch(
        expectedCount: Int, validCount: Int, invalidCount: Int, topic: String
    ): String {
        val expectation = describeMessageCount(expectedCount)
        val validText = describeMessageCount(validCount)
        val invalidText = describeMessageCount(invalidCount)
        // Joins the error text of each invalid message on this topic, one per line, in list order.
        val errorMessages =
            invalidMessages.filter { it.kafkaMessage.topic == topic }.joinToString("\n") { it.errorMessage }
        return "Expected $expectation on topic: $topic, but received $validText with valid schema and $invalidText with invalid schema.\nErrors:\n$errorMessages"
    }

    private fun describeCountMismatch(expectedCount: Int, invalidCount: Int, topic: String): String {
        val expectation = describeMessageCount(expectedCount)
        val errorMessages =
            invalidMessages.filter { it.kafkaMessage.topic == topic }.joinToString("\n") { it.errorMessage }
        return "Expected $expectation on topic: $topic, but received ${describeMessageCount(invalidCount)} with invalid schema.\nErrors:\n$errorMessages"
    }

    private fun describeNoValidMessages(expectedCount: Int, validMessageCount: Int, topic: String): String {
        val expectation = describeMessageCount(expectedCount)
        return "Expected $expectation on topic: $topic, but ${describeReceivedCount(validMessageCount)}"
    }

    private fun describeReceivedCount(count: Int): String {
        return when {
            count <= 0 -> "did not receive any message"
            count == 1 -> "received $count message"
            else -> "received $count messages"
        }
    }
}
