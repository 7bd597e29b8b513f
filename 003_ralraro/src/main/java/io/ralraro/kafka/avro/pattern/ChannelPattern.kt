/*
 * Maps operation names to operations and parameters to patterns for one channel.
 */
package io.ralraro.kafka.avro.pattern

import io.ralraro.core.pattern.Pattern
import io.ralraro.kafka.example.MessageExample

data class ChannelPattern(
    val operationPatterns: Map<String, ChannelOperation>,
    val parameterPatterns: Map<String, Pattern>,
    val description: String = ""
) {
    /**
     * Concatenates each operation's examples in map iteration order.
     */
    fun flattenMessages(): List<MessageExample> {
        return operationPatterns.entries.flatMap { (_, operation) ->
            operation.messages
        }
    }
}
