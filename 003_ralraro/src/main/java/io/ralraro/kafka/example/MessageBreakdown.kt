/*
 * Holds a report entry for one Kafka message: topic, payload, headers, an error text and a skip
 * flag. create copies a KafkaMessage with its headers JSON-decoded. toJson renders payload and
 * headers together as one indented JSON document, and hasError reports errors on messages that
 * were not skipped.
 */
package io.ralraro.kafka.example

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import io.ralraro.core.pattern.ContractException

data class MessageBreakdown(
    val topic: String,
    val payload: String,
    val headers: Map<String, Any> = emptyMap(),
    val errorMessage: String = "",
    val isSkipped: Boolean = false
) {
    private val objectMapper: ObjectMapper = ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT)

    companion object {
        fun create(message: KafkaMessage): MessageBreakdown =
            MessageBreakdown(
                topic = message.topic,
                payload = message.payload,
                headers = message.toJsonHeaders()
            )
    }

    fun toJson(): String {
        // Any failure, including a payload that is not JSON or that parses to a scalar, returns
        // "-" instead of throwing.
        return try {
            val node = objectMapper.readTree(payload)
            // Headers are written out and read back to get an ObjectNode, so nested Map values
            // become JSON objects.
            val headersNode = objectMapper.readTree(serializeHeaders()) as ObjectNode
            val root = objectMapper.createObjectNode()

            when (node) {
                is ObjectNode, is ArrayNode -> {
                    root.set<JsonNode>("payload", node)
                    root.set<JsonNode>("headers", headersNode)
                    objectMapper.writeValueAsString(root)
                }
                else -> throw ContractException("Payload should be either an object or array")
            }
        } catch (_: Exception) {
            "-"
        }
    }

    private fun serializeHeaders(): String = objectMapper.writeValueAsString(headers)

    /**
     * A skipped message never counts as an error, even when it has an error text.
     */
    fun hasError(): Boolean = errorMessage.isNotBlank() && !isSkipped
}
