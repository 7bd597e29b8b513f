// Small working replacement of the maker's core example processing (io.ralraro.test), written from its callers.
// An example value "$(KEY)" is a look-up in the fact store. An expected reply whose example object holds
// "$store": "merge" (or "replace") stores the actual reply's values as facts "ENTITY.<path>", so that later
// examples can use them, e.g. "$(ENTITY.id)".
package io.ralraro.test

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.core.value.toJsonNode

enum class SubstitutionType { SIMPLE }

object ExampleProcessor {
    private val storedFacts: MutableMap<String, Value> = mutableMapOf()

    val factStore: Map<String, Value>
        get() = storedFacts.toMap()

    fun defaultIfNotExits(lookupKey: String, type: SubstitutionType): Value = StringValue(lookupText(lookupKey))

    // Leaves the look-up in place, to be resolved once the fact is stored
    fun ifNotExitsToLookupPattern(lookupKey: String, type: SubstitutionType): Value = StringValue(lookupText(lookupKey))

    fun resolve(value: Value, ifNotExists: (String, SubstitutionType) -> Value): Value = when (value) {
        is StringValue -> lookupKeyOf(value.string)?.let { storedFacts[it] ?: ifNotExists(it, SubstitutionType.SIMPLE) } ?: value
        is JSONObjectValue -> JSONObjectValue(value.jsonObject.mapValues { resolve(it.value, ifNotExists) })
        is JSONArrayValue -> JSONArrayValue(value.list.map { resolve(it, ifNotExists) })
        else -> value
    }

    fun resolveAny(map: Map<String, Any?>, ifNotExists: (String, SubstitutionType) -> Value): Any =
        map.mapValues { resolveAnyValue(it.value, ifNotExists) }

    private fun resolveAnyValue(value: Any?, ifNotExists: (String, SubstitutionType) -> Value): Any? = when (value) {
        is String -> lookupKeyOf(value)?.let { key ->
            objectMapper.convertValue(toJsonNode(storedFacts[key] ?: ifNotExists(key, SubstitutionType.SIMPLE)), Any::class.java)
        } ?: value
        is Map<*, *> -> value.mapValues { resolveAnyValue(it.value, ifNotExists) }
        is List<*> -> value.map { resolveAnyValue(it, ifNotExists) }
        else -> value
    }

    fun store(actual: Value, example: Value) {
        val storeDirective = (example as? JSONObjectValue)?.jsonObject?.get(STORE_KEY)?.toStringLiteral() ?: return
        if (storeDirective == "replace") storedFacts.clear()
        storedFacts.putAll(actual.toFactStore("ENTITY"))
    }

    fun Value.toFactStore(prefix: String): Map<String, Value> =
        traverse(prefix, onScalar = { value, key -> mapOf(key to value) }, onMap = { _, _ -> emptyMap() })

    private const val STORE_KEY = "\$store"
    private val objectMapper = ObjectMapper()

    private fun lookupText(lookupKey: String) = "\$($lookupKey)"

    private fun lookupKeyOf(text: String): String? =
        text.takeIf { it.startsWith("\$(") && it.endsWith(")") }?.removeSurrounding("\$(", ")")
}

// Visits every scalar and object of the value with its dotted key ("a.b", arrays as "a[0]") and merges the maps
fun <T> Value.traverse(
    prefix: String = "",
    onScalar: (Value, String) -> Map<String, T>,
    onMap: (JSONObjectValue, String) -> Map<String, T>
): Map<String, T> = when (this) {
    is JSONObjectValue -> onMap(this, prefix) + jsonObject.entries.flatMap { (key, value) ->
        value.traverse(if (prefix.isEmpty()) key else "$prefix.$key", onScalar, onMap).entries
    }.associate { it.toPair() }
    is JSONArrayValue -> list.withIndex().flatMap { (index, value) ->
        value.traverse("$prefix[$index]", onScalar, onMap).entries
    }.associate { it.toPair() }
    else -> onScalar(this, prefix)
}
