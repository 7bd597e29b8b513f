/*
 * Turns channel names containing {key} placeholders into concrete names from rows of example
 * values, and checks each value against the channel's parameter schema first. It also answers
 * channel and message lookups. Every lookup and parameter check gets a new Resolver from
 * createResolver, which reads the EXTENDED_SCHEMA system property on each call.
 */
package io.ralraro.kafka.async

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.IgnoreUnexpectedKeys
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.utilities.Utilities
import io.ralraro.kafka.avro.pattern.ChannelPattern
import io.ralraro.kafka.avro.pattern.MessagePattern
import io.ralraro.kafka.example.channel.ExampleProvider
import io.ralraro.kafka.exchange.AsyncContractTest
import io.ralraro.kafka.overlay.logInfo

data class AsyncFeature(
    val asyncApiFilePath: String?,
    val channelPatterns: Map<String, ChannelPattern>,
    val scenarios: List<ExampleProvider>,
    val newPatterns: Map<String, Pattern> = emptyMap(),
) {
    private val objectMapper = jacksonObjectMapper()

    /**
     * Returns one renamed copy per example row, or one copy with all placeholders stripped when
     * there are no rows. If two channels end up with the same name, toMap keeps only the later
     * one.
     */
    fun expandExamples(examples: List<Map<String, String>>) : List<AsyncFeature> {
        val strippedPatterns = this.channelPatterns.map { (name, pattern) ->
            stripPlaceholders(name) to pattern
        }.toMap()

        if (examples.isEmpty()) {
            return listOf(this.copy(channelPatterns = strippedPatterns))
        }

        return examples.map { row ->
            channelPatterns.map { (originName, pattern) ->
                var name = originName
                // A column whose key names no placeholder leaves the name unchanged, and
                // placeholders with no column are removed afterwards by stripPlaceholders.
                row.forEach { (key, value) ->
                    name = substituteParameter(value, name, key, pattern)
                }
                stripPlaceholders(name) to pattern
            }.toMap()
        }.map {
            this.copy(channelPatterns = it)
        }
    }

    private fun substituteParameter(value: String, name: String, key: String, pattern: ChannelPattern) : String {
        // An empty value removes the placeholder without any schema check.
        if (value.isEmpty()) {
            return name.replace("{$key}", "")
        }

        if(pattern.parameterPatterns.keys.contains(key)) {
            val parameterPattern = pattern.parameterPatterns[key]!!

            val result = matchParameter(value, parameterPattern)

            // A failing value stops the whole expansion with a ContractException.
            if (result is Result.Failure) {
                throw ContractException("Parameter: $key does not match the schema: ${result.reportString()}")
            }

            return name.replace("{$key}", value)
        }

        return name
    }

    /**
     * Parse or match exceptions are logged and returned as a Result.Failure rather than thrown.
     */
    private fun matchParameter(value: String, pattern: Pattern) = try {
        val parsedValue = pattern.parse(value, createResolver())
        pattern.matches(parsedValue, createResolver())
        pattern.matches(parsedValue, createResolver()).also { result ->
            if (result is Result.Failure) {
                logInfo("Error validating parameter: $value")
                logInfo(result.reportString())
            }
        }
    } catch (throwable: Throwable) {
        logInfo("Error parsing parameter: $value")
        logInfo(Utilities.exceptionCauseMessage(throwable))
        Result.Failure(Utilities.exceptionCauseMessage(throwable))
    }

    /**
     * For example, orders.{region}.created with an empty region becomes orders..created, which
     * collapses to orders.created. {region}.created gives .created, which is trimmed to created.
     */
    private fun stripPlaceholders(name: String): String {
        val withoutPlaceholders = name.replace("""\{[^}]*\}""".toRegex(), "")
        val normalizedDots = withoutPlaceholders.replace("""\.{2,}""".toRegex(), ".")
        return normalizedDots.replace("""^\.|\.$""".toRegex(), "")
    }

    /**
     * When EXTENDED_SCHEMA is "true", unexpected keys are ignored during matching.
     */
    fun createResolver()
        = if (System.getProperty("EXTENDED_SCHEMA") == "true")
        Resolver(newPatterns = newPatterns).withUnexpectedKeyCheck(IgnoreUnexpectedKeys)
    else
        Resolver(newPatterns = newPatterns)

    fun findChannel(channelName: String): Pair<ChannelPattern, Resolver>? {
        val channel = channelPatterns[channelName] ?: return null
        return Pair(channel, createResolver())
    }

    fun findChannelMessage(channelName: String, operationName: String): Pair<MessagePattern, Resolver>? {
        // Returns null when the channel, the operation or its message pattern is missing.
        return channelPatterns[channelName]?.operationPatterns?.get(operationName)?.pattern?.let {
            return Pair(it, createResolver())
        }
    }

    fun flattenScenarios(): List<AsyncContractTest> {
        return scenarios.flatMap {
            it.createExamples()
        }
    }
}
