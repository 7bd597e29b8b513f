/*
 * Holds a channel's definitions keyed by operation, plus named parameter patterns.
 */
package io.ralraro.kafka.channel

import io.ralraro.core.pattern.Pattern

data class ChannelPattern(
    val operationPatterns: Map<String, ChannelDefinition>,
    val parameterPatterns: Map<String, Pattern>,
    val description: String = ""
)
