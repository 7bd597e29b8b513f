@file:JvmName("StoreKt")

package io.ralraro.kafka.test

import io.ralraro.core.pattern.parsedJSON
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

fun updateValue(objectValue: JSONObjectValue, jsonPath: String, value: Value): UpdateResult {
    return updateValue(objectValue, JSONPath(jsonPath), value)
}

fun updateValue(objectValue: JSONObjectValue, jsonPath: JSONPath, value: Value): UpdateResult {
    if(jsonPath.empty) {
        return UpdateFailed(objectValue)
    }

    val key = jsonPath.next()

    if(key !in objectValue.jsonObject) {
        return UpdateFailed(objectValue)
    }

    val entry = objectValue.jsonObject[key]

    if(jsonPath.pointsToLeaf) {
        // only placeholder values starting with "$(" are replaced
        return if (entry?.toStringLiteral()?.startsWith("$(") == true) {
            UpdateSuccess(JSONObjectValue(objectValue.jsonObject + Pair(key, value)))
        }
        else {
            UpdateSuccess(JSONObjectValue(objectValue.jsonObject))
        }
    }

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

    if(entry !is JSONObjectValue)
        return UpdateFailed(objectValue)

    val newEntry: UpdateResult = updateValue(entry, jsonPath.rest(), value)

    return if(newEntry is UpdateSuccess) {
        UpdateSuccess(JSONObjectValue(objectValue.jsonObject + Pair(key, newEntry.value)))
    } else {
        UpdateFailed(objectValue)
    }
}
