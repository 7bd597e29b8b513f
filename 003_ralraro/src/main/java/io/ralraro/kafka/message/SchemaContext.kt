/*
 * Holds the channel patterns of a spec together with its component patterns. applyExamples turns
 * channel names that contain {parameter} placeholders into concrete names, giving one context per
 * example row. Each name goes through parameterizedChannel. That function puts in the row's
 * values, checks each value against its parameter pattern, and strips any placeholders and stray
 * dots left over. The resolver is rebuilt from the components on every access.
 */
package io.ralraro.kafka.message

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.IgnoreUnexpectedKeys
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.kafka.channel.ChannelPattern
import io.ralraro.kafka.channel.MessagePatterns
import io.ralraro.kafka.overlay.logMock

class SchemaContext(
    val channels: Map<String, ChannelPattern>,
    private val components: Map<String, Pattern> = emptyMap()
) {
    /**
     * Reads the EXTENDED_SCHEMA property on each access; when it is "true", matching ignores
     * unexpected keys.
     */
    val resolver: Resolver
        get() = if (System.getProperty(EXTENDED_SCHEMA) == "true")
            Resolver(newPatterns = components).withUnexpectedKeyCheck(IgnoreUnexpectedKeys)
        else
            Resolver(newPatterns = components)

    fun channelPatterns(): Map<String, ChannelPattern> = channels

    fun findPattern(targetTopic: String): Pair<ChannelPattern, Resolver>? {
        val channel = channels[targetTopic] ?: return null
        return Pair(channel, resolver)
    }

    fun findPatternFor(topic: String, operation: String): Pair<MessagePatterns, Resolver>? {
        // Null when the topic is unknown, or when the topic is known but has no patterns for this
        // operation.
        val patterns = channels[topic]?.operationPatterns?.get(operation)?.patterns ?: return null
        return Pair(patterns, resolver)
    }

    fun applyExamples(rows: List<Map<String, String>>): List<SchemaContext> {
        // With no rows, one context is still returned, its names stripped of every placeholder,
        // e.g. {region}.orders becomes orders.
        if (rows.isEmpty()) {
            return listOf(SchemaContext(channels.mapKeys { (name, _) -> parameterizedChannel(name, emptyMap(), emptyMap(), resolver) }, components))
        }

        // One context per row; if two channel names become equal after substitution, toMap keeps
        // the later channel.
        return rows.map { row ->
            val channelsForRow = channels.map { (originalName, pattern) ->
                parameterizedChannel(originalName, row, pattern.parameterPatterns, resolver) to pattern
            }.toMap()
            SchemaContext(channelsForRow, components)
        }
    }
}

// The channel name with each {key} replaced by the row's value, checked against its parameter pattern, and the
// placeholders left over stripped (001's kafka-tree AsyncFeature uses it too)
internal fun parameterizedChannel(
    name: String,
    row: Map<String, String>,
    parameterPatterns: Map<String, Pattern>,
    resolver: Resolver
): String = stripPlaceholders(row.entries.fold(name) { current, (key, value) ->
    substituteParameter(value, current, key, parameterPatterns[key], resolver)
})

/**
 * Trace for row region=eu on {region}.orders, when the pattern accepts eu: the result is
 * eu.orders. An empty value just removes the placeholder. A value that fails its pattern throws a
 * ContractException.
 */
private fun substituteParameter(value: String, name: String, key: String, parameterPattern: Pattern?, resolver: Resolver): String {
    if (value.isEmpty()) {
        return name.replace("{$key}", "")
    }

    // Without a pattern the value is not put in, so stripPlaceholders removes the placeholder
    // later, e.g. {tenant}.orders becomes orders.
    if (parameterPattern == null) return name

    val result = matchParameter(value, parameterPattern, resolver)
    if (result is Result.Failure) {
        throw ContractException("Parameter: $key does not match the schema: ${result.reportString()}")
    }

    return name.replace("{$key}", value)
}

/**
 * Parse errors and match errors both come back as a Failure rather than an exception, and both are
 * logged through logMock first.
 */
private fun matchParameter(value: String, pattern: Pattern, resolver: Resolver): Result = try {
    pattern.matches(pattern.parse(value, resolver), resolver).also { result ->
        if (result is Result.Failure) {
            logMock("Error validating parameter: $value")
            logMock(result.reportString())
        }
    }
} catch (throwable: Throwable) {
    logMock("Error parsing parameter: $value")
    logMock(exceptionCauseMessage(throwable))
    Result.Failure(exceptionCauseMessage(throwable))
}

private fun stripPlaceholders(name: String): String {
    // Trace for a.{x}..b.: removing {x} gives a...b., collapsing dot runs gives a.b., and trimming
    // one end dot on each side gives a.b.
    val withoutPlaceholders = name.replace("""\{[^}]*\}""".toRegex(), "")
    val normalizedDots = withoutPlaceholders.replace("""\.{2,}""".toRegex(), ".")
    return normalizedDots.replace("""^\.|\.$""".toRegex(), "")
}
