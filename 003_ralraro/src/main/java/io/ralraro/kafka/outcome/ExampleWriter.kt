/*
 * Captures values from incoming JSON messages into an in-memory map, then writes them into later
 * JSON payloads or record headers, following the workflow's per-topic store and replace
 * directives. saveValues must run before either apply method for a stored name to resolve. The map
 * is shared across all topics for the writer's lifetime. A replace directive whose name was never
 * saved leaves the input unchanged.
 */
package io.ralraro.kafka.outcome

import io.ralraro.core.log.logger
import io.ralraro.core.pattern.parsedJSON
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.kafka.example.KafkaMessage
import io.ralraro.kafka.runner.context.Workflow

class ExampleWriter(private val directives: Workflow) {
    /**
     * Keyed by the name side of a store directive; a later save under the same name overwrites the
     * earlier value, and entries are never removed.
     */
    private val savedValues = mutableMapOf<String, Value>()

    fun saveValues(topic: String, json: String) {
        val parsedJSON: Value = parsedJSON(json)

        // Arrays and scalar payloads are skipped entirely, so nothing is saved for them.
        if (parsedJSON !is JSONObjectValue)
            return

        logger.log("Running save directives for $topic")
        val saveDirectives = directives.store[topic] ?: emptyMap()

        logger.log("Save directives for $topic: $saveDirectives")

        saveDirectives.entries.forEach { (key, value) ->
            logger.log("Running save directive for $key to $value")
            // Each store entry maps a path in the message to the name the found value is saved
            // under.
            val foundValue = parsedJSON.findFirstChildByPath(key)

            // If the path is absent, the name keeps whatever value it already held.
            if (foundValue != null) {
                logger.log("Saving ${foundValue.toStringLiteral()} to $value")
                savedValues[value] = foundValue
            }
        }
    }

    fun applyReplaceDirectives(topic: String, json: String): String {
        val replaceDirectives = directives.replace[topic] ?: emptyMap()
        logger.log("Replace directives for $topic: $replaceDirectives")

        // directives are applied from the last one to the first
        val updatedJson = replaceDirectives.entries.toList().foldRight(parsedJSONObject(json)) { (path, data), jsonValue: JSONObjectValue ->
            logger.log("Running replace directives for $topic")

            // An unsaved name makes this step return the accumulated JSON unchanged.
            savedValues[data]?.let { foundValue ->
                loadIntoJson(jsonValue, path, foundValue)
            } ?: jsonValue
        }

        return updatedJson.toStringLiteral()
    }

    fun applyReplaceDirectivesToRecord(record: KafkaMessage): KafkaMessage {
        val topic = record.topic
        val replaceDirectives = directives.replace[topic] ?: emptyMap()
        logger.log("Replace directives for $topic: $replaceDirectives")

        // directives are applied from the last one to the first
        return replaceDirectives.entries.toList().foldRight(record) { (path, data), kafkaMessage ->
            logger.log("Running replace directives for $topic")

            // Only paths starting with "headers." are applied here; for example "headers.traceId"
            // sets the traceId header, while any other path leaves the record as is.
            if (path.startsWith("headers.")) {
                val headerPath = path.removePrefix("headers.")
                val headersJson = savedValues[data]?.let { foundValue ->
                    loadIntoJson(JSONObjectValue(kafkaMessage.headers.mapValues { StringValue(it.value) }), headerPath, foundValue)
                }

                // Header values are turned back into strings with toStringLiteral; without a saved
                // value the original headers are kept.
                val headers = headersJson?.jsonObject?.mapValues { (_, value) -> value.toStringLiteral() } ?: kafkaMessage.headers
                kafkaMessage.copy(headers = headers)
            } else {
                kafkaMessage
            }
        }
    }

    private fun loadIntoJson(json: JSONObjectValue, path: String, value: Value): JSONObjectValue {
        logger.log("Loading ${value.toStringLiteral()} into $path")
        return json.setJsonValue(path, value).value
    }
}
