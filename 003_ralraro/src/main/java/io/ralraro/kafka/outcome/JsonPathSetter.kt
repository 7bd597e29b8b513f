/*
 * Writes a value into a nested JSON object along a path, one segment per recursive call, and
 * returns a new object at each level instead of changing the receiver. It can descend through
 * nested objects and through string fields that hold a serialised JSON object, which are parsed,
 * updated and written back as strings. The value replaces a leaf only when that leaf's string
 * literal starts with "$(".
 */
package io.ralraro.kafka.outcome

import io.ralraro.core.pattern.parsedJSON
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.kafka.test.UpdateFailed
import io.ralraro.kafka.test.UpdateResult
import io.ralraro.kafka.test.UpdateSuccess

/**
 * Set [value] as the element of this object at [path].
 * The value is only written where the existing element starts with "$(".
 * Returns an UpdateResult indicating success or failure.
 */
fun JSONObjectValue.setJsonValue(path: String, value: Value): UpdateResult = 
    setJsonValueAtPath(JSONPath(path), value)

fun JSONObjectValue.setJsonValueAtPath(
    path: JSONPath,
    value: Value
): UpdateResult {
    // An empty path or a missing key fails and hands back the receiver unchanged.
    if (path.isEmpty) return UpdateFailed(this)
    
    val head = path.head()
    if (!jsonObject.containsKey(head)) {
        return UpdateFailed(this)
    }
    
    val headElement = jsonObject[head]
    
    // At the last segment, a leaf that does not start with "$(" is kept and still reported as
    // UpdateSuccess, so success does not prove that a write happened.
    if (path.isSingleSegment) {
        val stringLiteral = headElement?.toStringLiteral()
        return if (stringLiteral != null && stringLiteral.startsWith("$(")) {
            UpdateSuccess(JSONObjectValue(jsonObject + (head to value)))
        } else {
            UpdateSuccess(JSONObjectValue(jsonObject))
        }
    }
    
    // Handle string JSON
    if (headElement is StringValue && headElement.string.startsWith("{")) {
        // Any exception from parsing or recursion becomes UpdateFailed. A string that parses to a
        // non-object falls through and fails at the object check below.
        try {
            val jsonValue = parsedJSON(headElement.string)
            if (jsonValue is JSONObjectValue) {
                return when (val updateResult = jsonValue.setJsonValueAtPath(path.tail(), value)) {
                    is UpdateSuccess -> {
                        // Collapse line breaks and indentation in the JSON string
                        val cleanedString = updateResult.value.toStringLiteral()
                            .replace(Regex("\n\\s*"), " ")
                        UpdateSuccess(JSONObjectValue(jsonObject + (head to StringValue(cleanedString))))
                    }
                    is UpdateFailed -> UpdateFailed(this)
                }
            }
        } catch (e: Throwable) {
            return UpdateFailed(this)
        }
    }
    
    // Handle JSON object
    if (headElement !is JSONObjectValue) return UpdateFailed(this)
    
    // On success the level is rebuilt with the updated child. A failure deeper down returns this
    // level unchanged.
    return when (val updateResult = headElement.setJsonValueAtPath(path.tail(), value)) {
        is UpdateSuccess -> UpdateSuccess(JSONObjectValue(jsonObject + (head to updateResult.value)))
        is UpdateFailed -> UpdateFailed(this)
    }
}
