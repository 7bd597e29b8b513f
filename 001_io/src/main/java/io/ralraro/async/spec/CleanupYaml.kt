/*
 * Parses YAML text, cleans the tree, then dumps it again as block-style YAML that opens with an
 * explicit document start marker. Cleaning happens only when the root is a mapping (SnakeYAML
 * loads mappings as LinkedHashMap). Other roots are dumped unchanged.
 */
package io.ralraro.async.spec

import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml

@Suppress("UNCHECKED_CAST")
fun massageSpecIntoParseableForm(yaml: String): String {
    val specContent = Yaml().load<Any>(yaml)

    if (specContent is LinkedHashMap<*, *>) {
        cleanupMap(specContent as MutableMap<Any, Any?>)
    }

    val options = DumperOptions().apply {
        defaultFlowStyle = DumperOptions.FlowStyle.BLOCK
        isPrettyFlow = true
        isExplicitStart = true
    }

    return Yaml(options).dump(specContent)
}

// Drops "example" and "nullable" keys recursively; nullable primitive types become a ["null", type] list.
private fun cleanupMap(map: MutableMap<Any, Any?>) {
    // An explicit iterator lets entries.remove() drop keys while the loop runs. The "type" value
    // is only replaced when that key already exists, so no keys are added during the loop.
    val entries = map.iterator()

    while (entries.hasNext()) {
        val (key, value) = entries.next()
        if (key == "example") {
            entries.remove()
        } else if (key == "nullable") {
            // Only a boolean true counts as nullable; any other value is treated as false, and the
            // key is still removed.
            val nullable = value == true
            if (nullable) {
                // For example, {type: string, nullable: true} becomes {type: [null, string]}. An
                // object type just loses the flag.
                val typeIsPrimitive = listOf("string", "number", "boolean", "integer").contains(map.get("type"))
                if (typeIsPrimitive)
                    map["type"] = listOf("null", map["type"])
            }
            entries.remove()
        } else if (value is MutableMap<*, *>) {
            cleanupMap(value as MutableMap<Any, Any?>)
        } else if (value is MutableList<*>) {
            // Only map elements are visited; lists nested directly inside lists are not walked.
            value.forEach {
                if (it is MutableMap<*, *>)
                    cleanupMap(it as MutableMap<Any, Any?>)
            }
        }
    }
}
