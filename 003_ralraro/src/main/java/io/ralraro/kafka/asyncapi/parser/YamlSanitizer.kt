/*
 * Parses a YAML document, strips "example" keys and folds "nullable" flags into schema types
 * throughout the mapping tree, then re-serialises it in block style. The walk only starts when the
 * root is a mapping; a scalar or sequence at the root is dumped back unchanged.
 */
package io.ralraro.kafka.asyncapi.parser

import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml

fun sanitize(yaml: String): String {
    val root = Yaml().load<Any>(yaml)
    // SnakeYAML loads mappings as LinkedHashMap, so key order from the input is kept in the
    // output.
    if (root is LinkedHashMap<*, *>) {
        @Suppress("UNCHECKED_CAST")
        stripExampleAndNullable(root as MutableMap<Any?, Any?>)
    }
    return Yaml(DumperOptions().apply {
        defaultFlowStyle = DumperOptions.FlowStyle.BLOCK
        isPrettyFlow = true
        // Explicit start makes the output begin with a "---" document marker.
        isExplicitStart = true
    }).dump(root)
}

// Drops "example" keys and turns "nullable: true" on scalar types into a type list including "null", recursively.
private fun stripExampleAndNullable(map: MutableMap<Any?, Any?>) {
    // An explicit iterator lets entries be removed during the walk; overwriting the existing
    // "type" value does not change the key set, so that write is allowed mid-iteration too.
    val iterator = map.entries.iterator()
    while (iterator.hasNext()) {
        val entry = iterator.next()
        val key = entry.key
        when {
            key == "example" -> iterator.remove()
            key == "nullable" -> {
                // Example: {type: string, nullable: true} becomes {type: [null, string]}; with
                // type object, or with nullable false, only the flag is dropped.
                if (entry.value == true) {
                    val current = map["type"]
                    val types = listOf("string", "number", "boolean", "integer")
                    if (current in types) map["type"] = listOf("null", current)
                }
                iterator.remove()
            }
            // The keys of a properties map are field names, not keywords: only their schemas are sanitized
            key == "properties" && entry.value is MutableMap<*, *> -> (entry.value as MutableMap<*, *>).values.forEach { property ->
                @Suppress("UNCHECKED_CAST")
                if (property is MutableMap<*, *>) stripExampleAndNullable(property as MutableMap<Any?, Any?>)
            }
            @Suppress("UNCHECKED_CAST")
            entry.value is MutableMap<*, *> -> stripExampleAndNullable(entry.value as MutableMap<Any?, Any?>)
            entry.value is MutableList<*> -> {
                @Suppress("UNCHECKED_CAST")
                (entry.value as MutableList<Any?>).forEach { element ->
                    if (element is MutableMap<*, *>) {
                        @Suppress("UNCHECKED_CAST")
                        stripExampleAndNullable(element as MutableMap<Any?, Any?>)
                    }
                }
            }
        }
    }
}
