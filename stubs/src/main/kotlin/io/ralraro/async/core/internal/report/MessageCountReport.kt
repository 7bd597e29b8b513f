// Small working replacement of the maker's async core (io.ralraro.async.core), written from its callers in 002.
package io.ralraro.async.core.internal.report

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.constants.newLine

// A table of the messages on each topic: expected (if any expectation was set) and actual.
class MessageCountReport(
    private val actual: Map<String, Int>,
    private val expected: Map<String, Int>,
    private val mode: ExecutionMode
) {
    private var table: String = ""

    fun build(): String {
        val topics = (expected.keys + actual.keys.filterNot { it.startsWith("__") }).sorted()
        val rows = listOf(listOf("Topic", "Expected", "Actual")) + topics.map { topic ->
            listOf(topic, expected[topic]?.toString() ?: "-", (actual[topic] ?: 0).toString())
        }
        val widths = (0..2).map { column -> rows.maxOf { it[column].length } }
        val lines = rows.map { row -> row.mapIndexed { column, cell -> cell.padEnd(widths[column]) }.joinToString(" | ") }
        val separator = widths.joinToString("-+-") { "-".repeat(it) }
        table = (listOf(lines.first(), separator) + lines.drop(1)).joinToString(newLine)
        return table
    }

    fun print() {
        if (table.isEmpty()) build()
        consoleLogWithTag("Message Count Report:$newLine$table", mode)
    }
}
