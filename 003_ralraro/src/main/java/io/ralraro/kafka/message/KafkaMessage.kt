/*
 * Models one Kafka message as topic, key, string value and string headers, and renders it as JSON.
 * It is built from consumer records with either string or byte-array values. Headers come from
 * headersToMap. Offset and schema are kept but ignored by equality.
 */
package io.ralraro.kafka.message

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import io.ralraro.core.pattern.ContractException
import org.apache.avro.Schema
import org.apache.kafka.clients.consumer.ConsumerRecord

data class KafkaMessage(
    @JsonProperty("topic") val topic: String,
    @JsonProperty("key") val key: String?,
    @JsonProperty("value") val value: String,
    @JsonProperty("headers") val headers: Map<String, String> = emptyMap(),
    @JsonProperty("offset") val offset: Long = -1L,
    @JsonProperty("avroSchema") val avroSchema: Schema? = null
) {
    /**
     * Belongs to each instance but is not a constructor property, so the generated copy, toString
     * and component functions leave it out. Its indented output shapes headersToPrettyJson and
     * toEnvelopeJson.
     */
    private val objectMapper = ObjectMapper().apply {
        enable(SerializationFeature.INDENT_OUTPUT)
    }

    /**
     * A null record value becomes an empty string. Offset and schema keep their defaults.
     */
    constructor(record: ConsumerRecord<String, String>) : this(
        topic = record.topic(),
        key = record.key(),
        value = record.value() ?: "",
        headers = headersToMap(record.headers())
    )

    // Equality and hashing ignore offset and avroSchema
    override fun hashCode(): Int {
        return topic.hashCode() + (key?.hashCode() ?: 0) + value.hashCode() + headers.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (other !is KafkaMessage) return false
        return topic == other.topic && key == other.key && value == other.value && headers == other.headers
    }

    fun headersToPrettyJson(): String {
        return objectMapper.writeValueAsString(headers)
    }

    /**
     * Builds an object holding the parsed value as "payload" and the headers as "headers". For
     * example, value {"a":1} with headers {h=v} gives {"payload":{"a":1},"headers":{"h":"v"}},
     * indented.
     */
    fun toEnvelopeJson(): String {
        val valueJson = objectMapper.readTree(value)
        val headersJson = objectMapper.readTree(headersToPrettyJson()) as ObjectNode
        val jsonObject: ObjectNode = objectMapper.createObjectNode()
        // Only an object or array is accepted as payload, so a value like 42 or "text" raises
        // ContractException.
        when (valueJson) {
            is ObjectNode -> jsonObject.set<JsonNode>("payload", valueJson)
            is ArrayNode -> jsonObject.set<JsonNode>("payload", valueJson)
            else -> throw ContractException("Payload should be either an object or array")
        }
        jsonObject.set<JsonNode>("headers", headersJson)
        return objectMapper.writeValueAsString(jsonObject)
    }

    /**
     * Uses a fresh mapper without indentation, so it returns compact JSON, unlike
     * headersToPrettyJson.
     */
    fun headersToJson(): String {
        return ObjectMapper().writeValueAsString(headers)
    }

    companion object KafkaMessageFactory {
        /**
         * Decodes the byte value as UTF-8, and a null value becomes an empty string.
         */
        fun fromConsumerRecord(record: ConsumerRecord<String, ByteArray>): KafkaMessage {
            return KafkaMessage(
                topic = record.topic(),
                key = record.key(),
                value = String(record.value() ?: ByteArray(0), Charsets.UTF_8),
                headers = headersToMap(record.headers())
            )
        }
    }
}
