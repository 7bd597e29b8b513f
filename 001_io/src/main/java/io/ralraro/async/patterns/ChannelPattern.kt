/*
 * Bundles string-keyed operation and parameter patterns with a description.
 */
package io.ralraro.async.patterns

import io.ralraro.async.models.MessageExample
import io.ralraro.core.pattern.Pattern

data class ChannelPattern(
    val operationPatterns: Map<String, OperationPattern>,
    val parameterPatterns: Map<String, Pattern>,
    val description: String = "",
) {
    /**
     * Rebuilt on each read: every operation's examples, concatenated in map iteration order.
     */
    val messageExamples: List<MessageExample>
        get() = operationPatterns.flatMap {
            it.value.examples
        }
}
