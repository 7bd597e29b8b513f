/*
 * Represents a Kafka record as a topic, a string payload and string headers, built directly or
 * from a ConsumerRecord whose byte headers are decoded as UTF-8. Headers can be parsed leniently
 * into JSON maps. equalTo compares the topic, the parsed payload and the headers, where the
 * headers only need to form a one-sided subset match.
 */
package io.ralraro.async.models

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.pattern.parsedValue
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.common.header.Headers

data class KafkaMessage(val topic: String, val payload: String, val headers: Map<String, String> = emptyMap()) {
    constructor(message: ConsumerRecord<String, String>) : this(
        message.topic(),
        message.value(),
        extractHeadersAsMap(message.headers())
    )

    fun parsedHeaders(): Map<String, Any> {
        val objectMapper = ObjectMapper()
        return headers.mapValues { (_, v) ->
            try {
                // A header value that isn't a JSON object falls back to its raw string.
                objectMapper.readValue(v, Map::class.java)!!
            } catch (_: Exception) {
                v
            }
        }
    }

    fun equalTo(message: KafkaMessage): Boolean {
        fun parseJSONObject(input: Map<String, String>) =
            parsedJSONObject(ObjectMapper().writeValueAsString(input)).jsonObject

        val myHeaders = parseJSONObject(headers)
        val theirHeaders = parseJSONObject(message.headers)

        // Only this message's keys are checked, with spaces ignored, so having no headers here
        // matches any headers there.
        val headersMatch =
            myHeaders.isEmpty() || myHeaders.all { (key, value) ->
                value.toStringLiteral().replace(" ", "") == theirHeaders[key]?.toStringLiteral()?.replace(" ", "")
            }

        return(
                this.topic == message.topic &&
                        parsedValue(this.payload) == parsedValue(message.payload) &&
                        headersMatch
                )
    }
}

fun extractHeadersAsMap(headers: Headers): Map<String, String> {
  if(!headers.iterator().hasNext())
    return emptyMap()

  // When header keys are duplicated, the last value is kept.
  return headers.associate { header ->
    header.key() to String(header.value(), Charsets.UTF_8)
  }
}
