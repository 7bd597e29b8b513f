// Small working replacement of the maker's async core (io.ralraro.async.core), written from its callers in 002.
package io.ralraro.async.core.internal.message

import io.ralraro.core.pattern.parsedValue
import io.ralraro.core.value.Value

class AsyncMessage(topic: String, headers: Map<String, Any>, payload: Value) : Message(topic, headers, payload) {
    companion object {
        fun create(topic: String, headers: Map<String, Any>, body: Value): AsyncMessage = AsyncMessage(topic, headers, body)
    }
}

object PayloadParser {
    // JSON when the text is JSON, else a string.
    fun parse(text: String): Value = parsedValue(text)
}
