// Small working replacement of the maker's async core (io.ralraro.async.core), written from its callers in 002.
package io.ralraro.async.core.engine.verification

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.internal.report.MessageCountReport
import io.ralraro.core.pattern.ContractException

// Checks that each topic the tests used holds at least the messages they sent and awaited.
class MessageCountVerifier(
    private val actual: Map<String, Int>,
    private val expected: MutableMap<String, Int>,
    private val mode: ExecutionMode
) {
    fun report() = MessageCountReport(actual, expected, mode).print()

    fun verify() {
        val missing = expected.filter { (topic, count) -> (actual[topic] ?: 0) < count }
        if (missing.isNotEmpty())
            throw ContractException(missing.entries.joinToString(System.lineSeparator()) { (topic, count) ->
                "Expected $count message(s) on topic $topic but found ${actual[topic] ?: 0}."
            })
    }
}
