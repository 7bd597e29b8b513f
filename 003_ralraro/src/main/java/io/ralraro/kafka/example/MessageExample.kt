package io.ralraro.kafka.example

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.kafka.avro.pattern.MessagePattern

data class MessageExample(
    val name: String,
    val payload: String,
    val messagePattern: MessagePattern,
    val channelName: String,
    val operation: String,
    val headers: Map<String, String> = emptyMap()

)
{
    // Parses each header value as a JSON map, keeping the raw string when it cannot be parsed
    fun parseHeaders(): Map<String, Any> {
        val mapper = ObjectMapper()
        return headers.mapValues { (_, value) ->
            try {
                mapper.readValue(value, Map::class.java)!!
            } catch (e: Exception) {
                value
            }
        }
    }}
