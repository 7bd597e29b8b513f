/*
 * Holds one message's topic, raw payload, headers, error text and skip flag, and renders payload
 * and headers as a single indented JSON document. The render parses the payload, serializes the
 * headers map with the same mapper and nests both under a new root object, returning "-" if any
 * step throws. The from function builds an instance from a KafkaMessage with no error and not
 * skipped.
 */
package io.ralraro.async.models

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
    private val mapper = ObjectMapper().apply {
        enable(SerializationFeature.INDENT_OUTPUT)
    }

    fun messageJsonWithPayloadAndHeaders(): String {
        return try {
            val payloadNode = mapper.readTree(payload)
            val headersNode = mapper.readTree(headersJson()) as ObjectNode
            val rootNode: ObjectNode = mapper.createObjectNode()

            // Only object or array payloads pass; a scalar such as 42 throws, and the catch
            // returns "-", as it does for unparsable JSON.
            when (payloadNode) {
                is ObjectNode -> rootNode.set<JsonNode>("payload", payloadNode)
                is ArrayNode -> rootNode.set<JsonNode>("payload", payloadNode)
                else -> throw ContractException("Payload should be either an object or array")
            }

            rootNode.set<JsonNode>("headers", headersNode)
            mapper.writeValueAsString(rootNode)
        } catch (e: Exception) {
            "-"
        }
    }

    private fun headersJson(): String {
        return mapper.writeValueAsString(headers)
    }

    /**
     * Error text on a skipped message does not count as an error.
     */
    fun hasError(): Boolean = errorMessage.isNotBlank() && !isSkipped

    companion object {
        fun from(kafkaMessage: KafkaMessage): MessageBreakdown {
            return MessageBreakdown(
                topic = kafkaMessage.topic,
                payload = kafkaMessage.payload,
                headers = kafkaMessage.parsedHeaders(),
            )
        }
    }
}
