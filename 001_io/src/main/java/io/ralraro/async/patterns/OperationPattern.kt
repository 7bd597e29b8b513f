/*
 * Pairs a message pattern with its examples, an operation id defaulting to empty, and a
 * description.
 */
package io.ralraro.async.patterns

import io.ralraro.async.models.MessageExample

class OperationPattern(val messagePattern: MessagePattern, val examples: List<MessageExample>, val operationId: String = "", val description: String) {
}
