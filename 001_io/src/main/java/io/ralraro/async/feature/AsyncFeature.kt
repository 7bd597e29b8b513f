/*
 * Holds parsed AsyncAPI channel patterns and scenarios, and expands channel addresses with
 * parameter values into one feature copy per parameter set. Addresses are normalized by dropping
 * unfilled {name} placeholders and stray dots, and topic lookups on the returned copies use those
 * normalized keys. Every lookup pairs the found pattern with a Resolver built fresh from
 * newPatterns and the EXTENDED_SCHEMA system property. Contract tests come only from the
 * scenarios, whatever the channel maps hold.
 */
package io.ralraro.async.feature

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import io.ralraro.async.patterns.ChannelPattern
import io.ralraro.async.patterns.MessagePattern
import io.ralraro.async.scenario.AsyncScenario
import io.ralraro.async.spec.EXTENDED_SCHEMA
import io.ralraro.async.test.AsyncContractTest
import io.ralraro.async.utils.consoleLogWithTag
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.IgnoreUnexpectedKeys
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.utilities.exceptionCauseMessage

data class AsyncFeature(
    internal val asyncApiFilePath: String?,
    internal val channelPatterns: Map<String, ChannelPattern>,
    internal val scenarios: List<AsyncScenario>,
    internal val newPatterns: Map<String, Pattern> = emptyMap()
) {
    private val objectMapper: ObjectMapper = jacksonObjectMapper()

    /**
     * With no parameter sets, one copy comes back with normalized keys only. Otherwise each map
     * yields one copy whose addresses are filled in entry by entry and then normalized. Keys that
     * normalize to the same topic collapse, and the last one is kept.
     */
    fun parameterizeChannelPatterns(parameters: List<Map<String, String>>): List<AsyncFeature> {
        val normalizedChannelPatterns =
            channelPatterns.mapKeys { (address, _) -> normalizeTopic(address) }
        val parameterizedPatterns = if (parameters.isEmpty())
            listOf(normalizedChannelPatterns)
        else
            parameters.map { parameter ->
                channelPatterns.map { (address, pattern) ->
                    val parameterizedAddress = parameter.entries.fold(address) { address, entry ->
                        replaceTopicParameter(
                            entry.value,
                            address,
                            entry.key,
                            pattern
                        )
                    }
                    // For example, "orders.{region}.{id}" with only region=eu becomes
                    // "orders.eu.{id}" and then "orders.eu".
                    normalizeTopic(parameterizedAddress) to pattern
                }.toMap()
            }
        return parameterizedPatterns.map {
            copy(channelPatterns = it)
        }
    }

    private fun replaceTopicParameter(
        parameterValue: String,
        address: String,
        parameterName: String,
        channelPattern: ChannelPattern
    ): String {
        return when {
            // An empty value just removes the placeholder and skips the schema check. A parameter
            // the channel does not declare leaves the address unchanged, so normalizeTopic strips
            // it later.
            parameterValue.isEmpty() -> address.replace("{" + parameterName + "}", "")
            channelPattern.parameterPatterns.keys.contains(parameterName) -> {
                val parameterPattern = channelPattern.parameterPatterns[parameterName]!!
                val result = matchParameter(parameterValue, parameterPattern)
                when (result) {
                    is Result.Failure -> throw ContractException("Parameter: $parameterName does not match the schema: ${result.reportString()}")
                    else -> address.replace("{" + parameterName + "}", parameterValue)
                }
            }

            else -> address
        }
    }

    private fun matchParameter(parameterValue: String, parameterPattern: Pattern): Result {
        // Parse or match failures are logged and returned as a Failure rather than thrown, and
        // replaceTopicParameter turns that Failure into a ContractException.
        return try {
            val parsedValue = parameterPattern.parse(parameterValue, resolver)
            parameterPattern.matches(parsedValue, resolver)
            val matchResult = parameterPattern.matches(parsedValue, resolver)
            when (matchResult) {
                is Result.Failure -> {
                    consoleLogWithTag("Error validating parameter: $parameterValue")
                    consoleLogWithTag(matchResult.reportString())
                }

                else -> {}
            }
            matchResult
        } catch (e: Throwable) {
            consoleLogWithTag("Error parsing parameter: $parameterValue")
            consoleLogWithTag(exceptionCauseMessage(e))
            Result.Failure(exceptionCauseMessage(e))
        }
    }

    /**
     * Removes every {...} group, collapses runs of dots into one, then trims a single leading or
     * trailing dot, so "a.{x}..b." becomes "a.b".
     */
    private fun normalizeTopic(address: String): String = address
        .replace(Regex("\\{[^}]*\\}"), "")
        .replace(Regex("\\.{2,}"), ".")
        .replace(Regex("^\\.|\\.$"), "")

    val resolver: Resolver
        get() {
            // Only the exact string "true" turns on ignoring unexpected keys, and the getter
            // builds a new Resolver on every read.
            return if (System.getProperty(EXTENDED_SCHEMA) == "true")
                Resolver(newPatterns = newPatterns).withUnexpectedKeyCheck(IgnoreUnexpectedKeys)
            else
                Resolver(newPatterns = newPatterns)
        }

    fun findChannelPatternAndResolver(topic: String): Pair<ChannelPattern, Resolver>? {
        val channelPattern: ChannelPattern = channelPatterns[topic] ?: return null
        return Pair(channelPattern, resolver)
    }

    fun findMessagePatternAndResolver(
        topic: String,
        operation: String
    ): Pair<MessagePattern, Resolver>? {
        // Returns null when either the topic or the operation is missing.
        val messagePattern: MessagePattern = channelPatterns[topic]
            ?.operationPatterns
            ?.get(operation)
            ?.messagePattern ?: return null
        return Pair(messagePattern, resolver)
    }

    fun generateContractTests(): List<AsyncContractTest> {
        return this.scenarios.flatMap { scenario ->
            scenario.generateTests()
        }
    }
}
