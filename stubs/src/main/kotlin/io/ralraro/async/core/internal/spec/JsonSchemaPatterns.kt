// Small working replacement of the maker's async core (io.ralraro.async.core), written from its callers in 002.
// JSON schema (as AsyncAPI payloads use it) to the core patterns; "#/components/schemas/X" becomes "(X)".
package io.ralraro.async.core.internal.spec

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.AnythingPattern
import io.ralraro.core.pattern.BooleanPattern
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.EnumPattern
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.NumberPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.value.toValue

internal class JsonSchemaPatterns(private val resolveRef: (JsonNode) -> JsonNode) {
    fun toPattern(schema: JsonNode): Pattern {
        val ref = schema.get("\$ref")?.asText()
        if (ref != null) {
            return if (ref.startsWith("#/components/schemas/"))
                DeferredPattern("(${ref.substringAfterLast("/")})")
            else toPattern(resolveRef(schema))
        }

        schema.get("const")?.let { return ExactValuePattern(toValue(it)) }
        schema.get("enum")?.let { values -> return EnumPattern(values.map { toValue(it) }) }
        (schema.get("oneOf") ?: schema.get("anyOf"))?.let { options -> return AnyPattern(options.map { toPattern(it) }) }
        schema.get("allOf")?.let { parts -> return allOf(parts.map { resolveRef(it) }) }

        val type = schema.get("type")
        if (type != null && type.isArray) {
            val types = type.map { it.asText() }
            return AnyPattern(types.map { patternOfType(it, schema) })
        }
        val pattern = patternOfType(type?.asText() ?: (if (schema.has("properties")) "object" else ""), schema)
        return if (schema.path("nullable").asBoolean(false)) AnyPattern(listOf(pattern, NullPattern)) else pattern
    }

    private fun patternOfType(type: String, schema: JsonNode): Pattern = when (type) {
        "object" -> objectPattern(schema)
        "array" -> ListPattern(schema.get("items")?.let { toPattern(it) } ?: AnythingPattern)
        "string" -> StringPattern(
            minLength = schema.get("minLength")?.asInt(),
            maxLength = schema.get("maxLength")?.asInt(),
            regex = schema.get("pattern")?.asText()?.let { "(?s).*(?:$it).*" } // JSON schema patterns match anywhere in the text
        )
        "integer" -> NumberPattern()
        "number" -> NumberPattern(isDoubleFormat = true)
        "boolean" -> BooleanPattern()
        "null" -> NullPattern
        else -> AnythingPattern
    }

    private fun objectPattern(schema: JsonNode): Pattern {
        val properties = schema.get("properties") ?: return AnythingPattern
        val required = schema.path("required").map { it.asText() }.toSet()
        return JSONObjectPattern(properties.fields().asSequence().associate { (key, property) ->
            (if (key in required) key else "$key?") to toPattern(property)
        })
    }

    private fun allOf(parts: List<JsonNode>): Pattern {
        val patterns = parts.map { toPattern(it) }
        val objects = patterns.filterIsInstance<JSONObjectPattern>()
        if (objects.size != patterns.size) return patterns.firstOrNull() ?: AnythingPattern
        return JSONObjectPattern(objects.fold(emptyMap<String, Pattern>()) { merged, part -> merged + part.pattern })
    }
}
