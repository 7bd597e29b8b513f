/*
 * Checks the Kafka traffic a test recorded against a list of expectations and returns a pass or
 * fail VerificationResult with readable error text. result() first rejects a run that has neither
 * expectations nor topic counts. It then runs checkExpectedCounts, which compares each
 * expectation's count and headers, and then checkUnexpectedTopics, which looks at topics that got
 * messages without any expectation. Both checks append to the shared errors list. The describe
 * helpers choose their wording from the number of invalid-schema messages on the topic.
 */
package io.ralraro.kafka.mock

import io.ralraro.kafka.message.KafkaMessage
import io.ralraro.kafka.message.KafkaMessageError
import io.ralraro.kafka.mock.model.Expectation
import io.ralraro.kafka.mock.model.VerificationResult

class Verifier(
    private val expectations: List<Expectation>,
    private val validMessages: List<KafkaMessage>,
    private val topicMessageCounts: Map<String, Int>,
    private val invalidMessages: List<KafkaMessageError>,
    private val topicsInSpecs: List<String>,
    private val failIfMessagesFoundOnUnknownTopics: Boolean = true
) {

    /**
     * Both checks write into this list and nothing clears it, so each call to result() adds its
     * errors on top of those from earlier calls.
     */
    private val errors: MutableList<String> = mutableListOf()

    fun result(): VerificationResult {
        // Fails only when both inputs are empty. With no expectations but some counts, the run
        // goes on and every topic that received messages is checked as unexpected.
        if (hasNoExpectationsOrCounts()) {
            return VerificationResult(false, listOf("Verification error: No expectations were set for verification."))
        }

        checkExpectedCounts()
        checkUnexpectedTopics()

        return if (errors.isEmpty()) VerificationResult(true)
        else VerificationResult(false, errors)
    }

    private fun hasNoExpectationsOrCounts(): Boolean {
        return expectations.isEmpty() && topicMessageCounts.isEmpty()
    }

    private fun checkExpectedCounts() {
        expectations.forEach { exp ->
            val expectedCount = exp.count
            // A topic with no entry in the counts is treated as having received zero messages.
            val actualCount = topicMessageCounts[exp.topic] ?: 0
            val messageCountMatches = expectedCount == actualCount
            if (!messageCountMatches) {
                errors.add(describeTopicResult(expectedCount, actualCount, exp.topic))
            }
            // Headers are only checked once the count matches. On a count mismatch, the count
            // error alone is reported.
            if (messageCountMatches && exp.headers.isNotEmpty()) {
                // Only schema-valid messages are counted here, so invalid ones never count toward
                // the header check.
                val countOfValidKafkaMessagesWithExpectedHeaders = validMessages.count {
                    it.topic == exp.topic && containsHeaders(it, exp.headers)
                }
                // For example, if 3 messages are expected and all 3 arrive but only 2 carry the
                // headers, this becomes a header error with 1 message missing them.
                val headerValidationFailed = expectedCount != countOfValidKafkaMessagesWithExpectedHeaders
                if (headerValidationFailed) {
                    errors.add(
                        describeHeaderMismatch(
                            expectedCount,
                            countOfValidKafkaMessagesWithExpectedHeaders,
                            exp.topic,
                            exp.headers
                        )
                    )
                }
            }
        }
    }

    /**
     * A topic with messages but no expectation is reported as "expected 0" when some spec names
     * it. When no spec names it, it is reported only if failIfMessagesFoundOnUnknownTopics is set.
     */
    private fun checkUnexpectedTopics() {
        topicMessageCounts.forEach { (topic, countReceived) ->
            val unexpectedTopic = expectations.none { it.topic == topic }
            if (unexpectedTopic) {
                if (topicsInSpecs.contains(topic)) {
                    errors.add(describeTopicResult(0, countReceived, topic))
                } else if (failIfMessagesFoundOnUnknownTopics) {
                    val receivedMessageCount = describeMessageCount(countReceived)
                    errors.add("Received $receivedMessageCount on topic: $topic which is not present in any specification")
                }
            }
        }
    }

    private fun describeTopicResult(
        expectedCount: Int,
        actualCount: Int,
        topic: String
    ): String =
        when (val topicErrorCount = countErrorsOnTopic(topic)) {
            0 -> describeCountMismatch(expectedCount, actualCount, topic)
            else -> {
                when {
                    // A positive actualCount is described as valid-schema messages alongside the
                    // invalid ones. Zero means every message that arrived on the topic failed the
                    // schema.
                    actualCount > 0 -> {
                        describeSchemaErrors(expectedCount, actualCount, topicErrorCount, topic)
                    }

                    else -> {
                        describeAllSchemaErrors(expectedCount, topicErrorCount, topic)
                    }
                }
            }
        }

    private fun describeHeaderMismatch(
        expectedCount: Int,
        countOfValidKafkaMessagesWithExpectedHeaders: Int,
        topic: String,
        headers: Map<String, String>
    ): String {
        val expectedMessageCount = describeMessageCount(expectedCount)
        val headerDescription = headers.map { "'${it.key}' set as '${it.value}'" }.joinToString()
        return when (countOfValidKafkaMessagesWithExpectedHeaders) {
            // The received count equals expectedCount here because this is only reached after the
            // counts matched.
            0 -> "Expected $expectedMessageCount on topic: $topic with headers: $headerDescription, but received $expectedMessageCount with valid payload schema without the expected headers"
            else -> {
                // For example, with 3 expected and 1 carrying the headers, the text says 2
                // messages lacked them.
                val missing = expectedCount - countOfValidKafkaMessagesWithExpectedHeaders
                val missingDescription = describeMessageCount(missing)
                "Expected $expectedMessageCount on topic: $topic with headers: $headerDescription, but received $expectedMessageCount with valid payload schema, with $missingDescription without the expected headers"
            }
        }
    }

    private fun describeMessageCount(count: Int): String {
        return when {
            // Zero and negative counts are both worded as "no messages".
            count <= 0 -> "no messages"
            count == 1 -> "$count message"
            else -> "$count messages"
        }
    }


    /**
     * Scans every invalid message on each call, matching by the message's topic.
     */
    private fun countErrorsOnTopic(topic: String): Int = invalidMessages.count { it.kafkaMessage.topic == topic }

    private fun describeCountMismatch(
        expectedCount: Int,
        actualCount: Int,
        topic: String
    ): String {
        //schema matches
        val expectedMessagesCount = describeMessageCount(expectedCount)
        return "Expected $expectedMessagesCount on topic: $topic, but ${describeReceivedCount(actualCount)}"
    }

    private fun describeSchemaErrors(
        expectedCount: Int,
        actualValidSchemaCount: Int,
        invalidSchemaCount: Int,
        topic: String
    ): String {
        val expectedMessagesCount = describeMessageCount(expectedCount)
        val validSchemaCount = describeMessageCount(actualValidSchemaCount)
        val invalidCount = describeMessageCount(invalidSchemaCount)

        // Each error text for this topic goes on its own line under "Errors:".
        val errorMessages =
            invalidMessages.filter { it.kafkaMessage.topic == topic }.map { it.errorMessage }.joinToString("\n")
        return "Expected $expectedMessagesCount on topic: $topic, but received $validSchemaCount with valid schema and $invalidCount with invalid schema.\nErrors:\n$errorMessages"
    }

    private fun describeAllSchemaErrors(
        expectedCount: Int,
        invalidSchemaCount: Int,
        topic: String
    ): String {
        val expectedMessagesCount = describeMessageCount(expectedCount)
        val errorMessages =
            invalidMessages.filter { it.kafkaMessage.topic == topic }.map { it.errorMessage }.joinToString("\n")

        return "Expected $expectedMessagesCount on topic: $topic, but received ${describeMessageCount(invalidSchemaCount)} with invalid schema.\nErrors:\n$errorMessages"
    }

    private fun describeReceivedCount(actualCount: Int): String {
        return when {
            // Zero and negative counts are both worded as not receiving any message.
            actualCount <= 0 -> "did not receive any message"
            actualCount == 1 -> "received $actualCount message"
            else -> "received $actualCount messages"
        }
    }
}
