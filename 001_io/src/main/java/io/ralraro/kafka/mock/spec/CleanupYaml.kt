/*
 * Cleans an AsyncAPI YAML document before binding: it removes every "example" key, turns
 * "nullable: true" on scalar types into a ["null", type] list and drops "nullable". It then dumps
 * block-style YAML with an explicit document start.
 */
package io.ralraro.kafka.mock.spec

import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml

fun massageSpecIntoParseableForm(yaml: String): String {
    val parsedSpec = Yaml().load<Any>(yaml)

    // Only a map root is cleaned; any other root is dumped unchanged.
    if(parsedSpec is LinkedHashMap<*,*>)
        removeExamplesAndNullable(parsedSpec as MutableMap<Any?, Any?>)

    val options = DumperOptions()
    options.defaultFlowStyle= DumperOptions.FlowStyle.BLOCK
    options.isPrettyFlow = true
    options.isExplicitStart = true

    return Yaml(options).dump(parsedSpec)
}

/**
 * Walks the tree depth-first, descending into nested maps and into maps that sit directly inside
 * lists. Lists nested in lists are not entered. For example "type: string, nullable: true" becomes
 * "type: [null, string]".
 */
private fun removeExamplesAndNullable(map: MutableMap<Any?, Any?>) {
    val iterator = map.entries.iterator()
    while (iterator.hasNext()) {
        val entry = iterator.next()
        if(entry.key == "example") {
            iterator.remove()
        }
        else if(entry.key == "nullable") {
            if (entry.value == true && map["type"] in listOf("string", "number", "boolean", "integer")) {
                map["type"] = listOf("null", map["type"])
            }

            iterator.remove()
        }
        else if(entry.value is MutableMap<*, *>) {
            removeExamplesAndNullable(entry.value as MutableMap<Any?, Any?>)
        }
        else if(entry.value is MutableList<*>) {
            for (it in entry.value as MutableList<*>) {
                if(it is MutableMap<*, *>)
                    removeExamplesAndNullable(it as MutableMap<Any?, Any?>)
            }
        }
    }
}
