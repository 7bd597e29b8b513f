/*
 * Models a Kafka message as a topic, a text payload and string headers, built either directly or
 * from a consumed record. toJsonHeaders re-expresses the headers with JSON-object values decoded.
 * matches compares two messages by topic, parsed payload and headers.
 */
package io.ralraro.kafka.example

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.pattern.parsedValue
import io.ralraro.kafka.async.model.RalraroSideEffect
import io.ralraro.kafka.async.model.RalraroTrigger
import io.ralraro.kafka.avro.pattern.MessagePattern
import org.apache.avro.Schema
import org.apache.kafka.clients.consumer.ConsumerRecord

data class KafkaMessage(
    val topic: String,
    val payload: String,
    val headers: Map<String, String> = emptyMap(),
    val isBinary: Boolean = false,
    val avroSchema: Schema? = null,
    val trigger: RalraroTrigger? = null,
    val messagePattern: MessagePattern? = null,
    val sideEffectCheck: RalraroSideEffect? = null
) {
    /**
     * Only topic, payload and headers come from the record; the other fields keep their defaults,
     * and a null record value becomes an empty payload.
     */
    constructor(record: ConsumerRecord<String, ByteArray>) : this(
        topic = record.topic(),
        payload = String(record.value() ?: ByteArray(0)),
        headers = toMap(record.headers())
    )

    fun toJsonHeaders(): Map<String, Any> {
        val mapper = ObjectMapper()
        return headers.mapValues { (_, value) ->
            try {
                // A value that parses as a JSON object becomes a Map; any value that throws, such
                // as plain text or a JSON array, stays the raw string.
                mapper.readValue(value, Map::class.java)!!
            } catch (e: Exception) {
                value
            }
        }
    }

    fun matches(other: KafkaMessage): Boolean {
        val thisHeaders = parsedJSONObject(ObjectMapper().writeValueAsString(this.headers)).jsonObject
        val otherHeaders = parsedJSONObject(ObjectMapper().writeValueAsString(other.headers)).jsonObject
        // Header values are compared with all spaces removed
        val headersMatch = thisHeaders.all { (key, value) ->
            value.toStringLiteral().replace(" ", "") ==
                    otherHeaders[key]?.toStringLiteral()?.replace(" ", "")
        }
        return this.topic == other.topic &&
                parsedValue(this.payload) == parsedValue(other.payload) &&
                headersMatch
    }
}
