/*
 * Rewrites a YAML document by parsing it with SnakeYAML's safe constructor, editing a top-level
 * map in place, and dumping the result in block style with an explicit document start marker. The
 * recursive walk removes every "example" key and turns "nullable: true" on a scalar type into a
 * two-element type list. Because the loaded maps are changed in place, the final dump sees every
 * change.
 */
package io.ralraro.kafka.asyncapi.conversion

import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor
import java.util.LinkedHashMap

object YamlNormalizer {
    fun normalizeYaml(yamlString: String): String {
        val yaml = Yaml(SafeConstructor(LoaderOptions()))
        val data = yaml.load<Any>(yamlString)

        // Only a mapping at the root is sanitized; a sequence or scalar root is dumped unchanged.
        if (data is LinkedHashMap<*, *>) {
            @Suppress("UNCHECKED_CAST")
            val dataMap = data as MutableMap<Any?, Any?>
            sanitizeExampleMap(dataMap)
        }

        val dumperOptions = DumperOptions().apply {
            defaultFlowStyle = DumperOptions.FlowStyle.BLOCK
            isPrettyFlow = true
            isExplicitStart = true
        }

        val yamlDumper = Yaml(dumperOptions)
        return yamlDumper.dump(data)
    }

    private fun sanitizeExampleMap(map: MutableMap<Any?, Any?>) {
        val iterator = map.iterator()

        while (iterator.hasNext()) {
            val entry = iterator.next()
            val key = entry.key

            if (key == "example") {
                iterator.remove()
                continue
            }

            if (key == "nullable") {
                if (entry.value == true) {
                    val typesEligibleForNullable = listOf("string", "number", "boolean", "integer")
                    if (typesEligibleForNullable.contains(map["type"])) {
                        // For example, {type: string, nullable: true} becomes {type: [null,
                        // string]}, while nullable on an object type is simply dropped.
                        map["type"] = listOf("null", map["type"])
                    }
                }

                iterator.remove()
                continue
            }

            val value = entry.value
            if (value is MutableMap<*, *>) {
                @Suppress("UNCHECKED_CAST")
                val submap = value as MutableMap<Any?, Any?>
                sanitizeExampleMap(submap)
            } else if (value is MutableList<*>) {
                // Only maps sitting directly in a list are visited, so lists nested inside lists
                // are not walked.
                for (elem in value) {
                    if (elem is MutableMap<*, *>) {
                        @Suppress("UNCHECKED_CAST")
                        val submap = elem as MutableMap<Any?, Any?>
                        sanitizeExampleMap(submap)
                    }
                }
            }
        }
    }
}
