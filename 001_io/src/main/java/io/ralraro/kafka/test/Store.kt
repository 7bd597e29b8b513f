/*
 * Copies values out of JSON messages into a named store and writes them back into later messages,
 * guided by the workflow's per-topic directives. extractDataFrom fills the shared extractedValues
 * map from one topic's payload. The two updateWithDataFromStore overloads read that map to patch a
 * JSON payload or a Kafka message's headers, so a value must be extracted before a replacement can
 * use it. Both patch paths go through updateValue, which builds new maps along the path rather
 * than editing the given object.
 */
package io.ralraro.kafka.test

import io.ralraro.async.models.KafkaMessage
import io.ralraro.core.log.getLogger
import io.ralraro.core.pattern.parsedJSON
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.kafka.test.config.Workflow

class Store(private val workflow: Workflow) {
    /**
     * Shared across topics for the life of this Store; a later save under the same name overwrites
     * the earlier value.
     */
    private val extractedValues: MutableMap<String, Value> = mutableMapOf()

    fun extractDataFrom(topic: String, jsonString: String) {
        val value = parsedJSON(jsonString)
        // Payloads that are arrays, scalars or other non-object JSON add nothing to the store.
        if(value !is JSONObjectValue)
            return

        getLogger().log("Running save directives for $topic")
        val saveDirectives = workflow.store[topic] ?: emptyMap()
        getLogger().log("Save directives for $topic: $saveDirectives")

        for((key, valueName) in saveDirectives) {
            getLogger().log("Running save directive for $key to $valueName")
            // A directive whose path is not present in this payload is skipped, leaving any value
            // saved earlier under that name in place.
            val valueFromEntity: Value = value.findFirstChildByPath(key) ?: continue
            getLogger().log("Saving ${valueFromEntity.toStringLiteral()} to $valueName")
            extractedValues[valueName] = valueFromEntity
        }
    }

    fun updateWithDataFromStore(topic: String, jsonString: String): String {
        val replaceDirectives = workflow.replace[topic] ?: emptyMap()

        getLogger().log("Replace directives for $topic: $replaceDirectives")

        val directives = replaceDirectives.entries.toList()
        // Parsing happens before the empty check, so even a topic with no directives gets its
        // payload re-serialized rather than returned verbatim.
        var jsonObject = parsedJSONObject(jsonString)

        if(directives.isEmpty())
            return jsonObject.toStringLiteral()

        // Directives run last to first. A name with nothing stored yet is skipped, and a path that
        // updateValue cannot follow leaves the object as it was.
        for ((path, valueName) in directives.reversed()) {
            getLogger().log("Running replace directives for $topic")

            val valueFromStore = extractedValues[valueName] ?: continue
            jsonObject = loadValueInto(jsonObject, path, valueFromStore)
        }

        return jsonObject.toStringLiteral()
    }

    fun updateWithDataFromStore(kafkaMessage: KafkaMessage): KafkaMessage {
        val topic = kafkaMessage.topic
        val replaceDirectives = workflow.replace[topic] ?: emptyMap()

        getLogger().log("Replace directives for $topic: $replaceDirectives")

        val directives = replaceDirectives.entries.toList()

        if(directives.isEmpty())
            return kafkaMessage

        var newKafkaMessage = kafkaMessage
        for ((path, valueName) in directives.reversed()) {
            getLogger().log("Running replace directives for $topic")

            // Only paths starting with "headers." touch the message; any other directive leaves it
            // unchanged, so this overload never patches the payload.
            newKafkaMessage =
                if(path.startsWith("headers.")) {
                    val headerPath = path.removePrefix("headers.")
                    val valueFromStore: Value = extractedValues[valueName] ?: continue
                    // Headers are wrapped as string values so the generic object updater can work
                    // on them, then turned back into strings with toStringLiteral.
                    val headers = newKafkaMessage.headers.mapValues { StringValue(it.value) }
                    val newHeaders = loadValueInto(JSONObjectValue(headers), headerPath, valueFromStore)
                    newKafkaMessage.copy(headers = newHeaders.jsonObject.mapValues { it.value.toStringLiteral() })
                }
                else {
                    newKafkaMessage
                }
        }

        return newKafkaMessage
    }

    private fun loadValueInto(value: JSONObjectValue, path: String, valueToLoad: Value): JSONObjectValue {
        getLogger().log("Loading ${valueToLoad.toStringLiteral()} into $path")
        // UpdateFailed is built from the object it was given, so reading value works for both
        // outcomes.
        return updateValue(value, path, valueToLoad).value
    }
}

fun updateValue(objectValue: JSONObjectValue, jsonPath: String, value: Value): UpdateResult {
    return updateValue(objectValue, JSONPath(jsonPath), value)
}

fun updateValue(objectValue: JSONObjectValue, jsonPath: JSONPath, value: Value): UpdateResult {
    // An exhausted path cannot name a field, so the update fails.
    if(jsonPath.empty) {
        return UpdateFailed(objectValue)
    }

    val key = jsonPath.next()

    if(key !in objectValue.jsonObject) {
        return UpdateFailed(objectValue)
    }

    val entry = objectValue.jsonObject[key]

    // At the last key, an entry "$(orderId)" becomes the stored value while an entry 42 stays as
    // it is; both cases report success.
    if(jsonPath.pointsToLeaf) {
        // only placeholder values starting with "$(" are replaced
        return if (entry?.toStringLiteral()?.startsWith("$(") == true) {
            UpdateSuccess(JSONObjectValue(objectValue.jsonObject + Pair(key, value)))
        }
        else {
            UpdateSuccess(JSONObjectValue(objectValue.jsonObject))
        }
    }

    // A string holding an embedded JSON object is parsed, updated inside, and stored back as a
    // string with each newline and its following whitespace turned into one space. A parse error
    // or a non-object result fails the whole update.
    if(entry is StringValue && entry.string.startsWith("{")) {
        return try {
            val entryValue = parsedJSON(entry.string)
            if (entryValue is JSONObjectValue) {
                val newEntry = updateValue(entryValue, jsonPath.rest(), value)
                if (newEntry is UpdateSuccess) {
                    val newEntryString = newEntry.value.toStringLiteral().replace(Regex("\n\\s*"), " ")
                    UpdateSuccess(JSONObjectValue(objectValue.jsonObject + Pair(key, StringValue(newEntryString))))
                }
                else
                    UpdateFailed(objectValue)
            } else UpdateFailed(objectValue)
        } catch(e: Throwable) {
            UpdateFailed(objectValue)
        }
    }

    // Any other non-object entry cannot be descended into.
    if(entry !is JSONObjectValue)
        return UpdateFailed(objectValue)

    val newEntry: UpdateResult = updateValue(entry, jsonPath.rest(), value)

    return if(newEntry is UpdateSuccess) {
        // The rebuilt child replaces the old one in a fresh copy of this level's map.
        UpdateSuccess(JSONObjectValue(objectValue.jsonObject + Pair(key, newEntry.value)))
    } else {
        UpdateFailed(objectValue)
    }
}
