/*
 * Holds a specification's channel patterns keyed by topic, plus the component patterns its
 * resolver is built from. parameterizeChannelPatterns expands the feature into copies whose keys
 * are rendered topic names. The find methods look topics up by those keys.
 */
package io.ralraro.kafka.mock

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.IgnoreUnexpectedKeys
import io.ralraro.core.pattern.Pattern
import io.ralraro.kafka.message.parameterizedChannel
import io.ralraro.kafka.mock.patterns.ChannelPattern
import io.ralraro.kafka.mock.patterns.MessagePattern

data class AsyncFeature(
    val channelPatterns: Map<String, ChannelPattern>,
    val componentPatterns: Map<String, Pattern> = emptyMap()
) {
    val resolver: Resolver
        get() {
            // A new Resolver is built on every read. It ignores unexpected keys only when the
            // system property named by EXTENDED_SCHEMA is exactly "true".
            return if (System.getProperty(EXTENDED_SCHEMA) == "true")
                Resolver(newPatterns = componentPatterns).withUnexpectedKeyCheck(IgnoreUnexpectedKeys)
            else
                Resolver(newPatterns = componentPatterns)
        }

    fun parameterizeChannelPatterns(parameters: List<Map<String, String>>): List<AsyncFeature> {
        if (parameters.isEmpty())
            // With no parameter sets there is still one copy, its topics rendered with empty
            // parameters. For example, 3 sets give 3 copies. Topics that render to the same name
            // keep only the last pattern.
            return listOf(copy(channelPatterns = channelPatterns.mapKeys { (topic, _) -> parameterizedChannel(topic, emptyMap(), emptyMap(), resolver) }))

        return parameters.map { parameter ->
            copy(channelPatterns = channelPatterns.map { (topic, pattern) ->
                parameterizedChannel(topic, parameter, pattern.parameterPatterns, resolver) to pattern
            }.toMap())
        }
    }

    fun findChannelPatternAndResolver(topic: String): Pair<ChannelPattern, Resolver>? {
        val channelPattern = channelPatterns[topic] ?: return null
        return Pair(channelPattern, resolver)
    }

    fun findMessagePatternAndResolver(topic: String, operation: String): Pair<MessagePattern, Resolver>? {
        val messagePattern = channelPatterns[topic]?.operationPatterns?.get(operation)?.messagePattern ?: return null
        return Pair(messagePattern, resolver)
    }
}
