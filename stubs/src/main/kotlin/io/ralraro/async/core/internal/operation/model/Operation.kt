// Small working replacement of the maker's async core (io.ralraro.async.core), written from its callers in 002.
// A message is generated from an example file in EXAMPLES_DIR (a .json file {"topic": ..., "payload": ...,
// "headers": {...}} naming this operation's topic), else from the first example of the spec, else from the schema.
package io.ralraro.async.core.internal.operation.model

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.core.constants.read
import io.ralraro.async.core.internal.message.Message
import io.ralraro.core.Resolver
import io.ralraro.core.value.Value
import io.ralraro.core.value.toValue
import java.io.File

class Operation(
    private val topic: String,
    private val schema: Schema,
    private val payloadSchema: JsonNode,
    private val examples: List<JsonNode> = emptyList()
) {
    fun topic(): String = topic

    fun schema(): Schema = schema

    // An operation's own request schema: the same payload schema on another topic is another request
    fun requestSchema(): Any = topic to payloadSchema

    fun payloadFormat(): PayloadFormat = schema.payloadFormat()

    fun generateMessage(resolver: Resolver): Message {
        val example = exampleFromDirectory() ?: examples.firstOrNull()
        if (example != null && example.has("payload")) {
            return Message.create(topic = topic, message = headersOf(example), body = valueOf(example.get("payload")))
        }
        return Message.create(topic = topic, body = schema.payloadPattern().generate(resolver))
    }

    private fun exampleFromDirectory(): JsonNode? {
        val examplesDir = read("EXAMPLES_DIR").takeIf { it.isNotBlank() }?.let { File(it) } ?: return null
        val files = examplesDir.listFiles { file -> file.extension == "json" }?.sortedBy { it.name } ?: return null
        return files.asSequence()
            .mapNotNull { runCatching { ObjectMapper().readTree(it) }.getOrNull() }
            .firstOrNull { it.path("topic").asText() == topic }
    }

    private fun headersOf(example: JsonNode): Map<String, Any> {
        val headers = example.get("headers") ?: return emptyMap()
        @Suppress("UNCHECKED_CAST")
        return ObjectMapper().convertValue(headers, Map::class.java) as Map<String, Any>
    }

    private fun valueOf(payload: JsonNode): Value = toValue(payload)
}
