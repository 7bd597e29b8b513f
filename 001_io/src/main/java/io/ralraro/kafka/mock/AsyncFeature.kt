package io.ralraro.kafka.mock

import io.ralraro.async.utils.consoleLogWithMockTag
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.IgnoreUnexpectedKeys
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.kafka.mock.patterns.ChannelPattern
import io.ralraro.kafka.mock.patterns.MessagePattern

data class AsyncFeature(
    val channelPatterns: Map<String, ChannelPattern>,
    val componentPatterns: Map<String, Pattern> = emptyMap()
) {
    val resolver: Resolver
        get() {
            return if (System.getProperty(EXTENDED_SCHEMA) == "true")
                Resolver(newPatterns = componentPatterns).withUnexpectedKeyCheck(IgnoreUnexpectedKeys)
            else
                Resolver(newPatterns = componentPatterns)
        }

    fun parameterizeChannelPatterns(parameters: List<Map<String, String>>): List<AsyncFeature> {
        if (parameters.isEmpty())
            return listOf(copy(channelPatterns = channelPatterns.mapKeys { (topic, _) -> normalizeTopic(topic) }))

        return parameters.map { parameter ->
            copy(channelPatterns = channelPatterns.map { (topic, pattern) ->
                val parameterizedTopic = parameter.entries.fold(topic) { address, (name, value) ->
                    replaceTopicParameter(value, address, name, pattern)
                }
                normalizeTopic(parameterizedTopic) to pattern
            }.toMap())
        }
    }

    private fun replaceTopicParameter(
        parameterValue: String,
        address: String,
        parameterName: String,
        channelPattern: ChannelPattern
    ): String {
        return when {
            parameterValue.isEmpty() -> address.replace("{$parameterName}", "")
            channelPattern.parameterPatterns.containsKey(parameterName) -> {
                val result = matchParameter(parameterValue, channelPattern.parameterPatterns.getValue(parameterName))
                if (result is Result.Failure)
                    throw ContractException("Parameter: $parameterName does not match the schema: ${result.reportString()}")
                address.replace("{$parameterName}", parameterValue)
            }

            else -> address
        }
    }

    private fun matchParameter(parameterValue: String, parameterPattern: Pattern): Result {
        return try {
            parameterPattern.matches(parameterPattern.parse(parameterValue, resolver), resolver)
        } catch (e: Throwable) {
            consoleLogWithMockTag("Error parsing parameter: $parameterValue")
            Result.Failure(exceptionCauseMessage(e))
        }
    }

    private fun normalizeTopic(address: String): String = address
        .replace(Regex("\\{[^}]*\\}"), "")
        .replace("..", ".")
        .replace(Regex("^\\.|\\.$"), "")

    fun findChannelPatternAndResolver(topic: String): Pair<ChannelPattern, Resolver>? {
        val channelPattern = channelPatterns[topic] ?: return null
        return Pair(channelPattern, resolver)
    }

    fun findMessagePatternAndResolver(topic: String, operation: String): Pair<MessagePattern, Resolver>? {
        val messagePattern = channelPatterns[topic]?.operationPatterns?.get(operation)?.messagePattern ?: return null
        return Pair(messagePattern, resolver)
    }
}
