/*
 * Describes a named example message for a topic and operation, with its pattern and string
 * headers.
 */
package io.ralraro.async.models

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.patterns.MessagePattern

data class MessageExample(
    val name: String,

    val payload: String,
    val pattern: MessagePattern,

    val topic: String,
    val operation: String,
    val headers: Map<String, String> = emptyMap()
) {
  /**
   * Header values that parse as JSON objects become maps; anything else, such as plain text, stays
   * the original string.
   */
  fun parsedHeaders(): Map<String, Any> {
    val mapper = ObjectMapper()
    return headers.mapValues { (_, value) ->
      try {
        mapper.readValue(value, Map::class.java)!!
      } catch (e: Exception) {
        value
      }
    }
  }
}
