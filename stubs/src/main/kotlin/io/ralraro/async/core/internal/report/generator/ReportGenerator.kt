// Small working replacement of the maker's async core (io.ralraro.async.core), written from its callers in 002.
package io.ralraro.async.core.internal.report.generator

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.constants.newLine
import io.ralraro.async.core.internal.message.Message
import io.ralraro.core.RalraroConfig

// The traffic report: per topic, the last request the mock received and the last reply it published.
class ReportGenerator(
    private val config: RalraroConfig,
    private val responses: List<Message>,
    private val requests: List<Message>,
    private val protocol: String
) {
    fun generate(): String {
        val report = listOf("Requests" to requests, "Replies" to responses).joinToString(newLine) { (title, messages) ->
            "$title:$newLine" + messages.groupBy { it.topic() }.entries.joinToString(newLine) { (topic, onTopic) ->
                val last = onTopic.last()
                val shown = if (last.metaData().containsKey("emptyMessage")) "(no message)" else last.toDisplayString()
                "  '$topic': ${onTopic.count { !it.metaData().containsKey("emptyMessage") }} message(s)$newLine" +
                    shown.prependIndent("    ")
            }
        }
        consoleLogWithTag("Ralraro $protocol mock report:$newLine$report", ExecutionMode.MOCK)
        return report
    }
}
