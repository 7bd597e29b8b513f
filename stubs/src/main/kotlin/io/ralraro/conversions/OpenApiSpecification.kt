// Small working replacement of the maker's core spec conversions (io.ralraro.conversions), written from its callers:
// only the overlay step. It applies the actions of an OpenAPI Overlay 1.0 document (a JSONPath `target` with an
// `update` that is merged in, or `remove: true`) to a YAML or JSON spec and returns YAML.
package io.ralraro.conversions

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper

object OpenApiSpecification {
    private val yamlMapper = YAMLMapper()

    fun applyOverlay(content: String, overlay: String): String {
        if (overlay.isBlank()) return content

        val spec = yamlMapper.readTree(content)
        val actions = yamlMapper.readTree(overlay).path("actions")

        for (action in actions) {
            val targets = select(spec, action.path("target").asText("$"))
            when {
                action.path("remove").asBoolean(false) -> remove(targets)
                action.has("update") -> targets.forEach { update(it.node, action.get("update")) }
            }
        }

        return yamlMapper.writeValueAsString(spec)
    }

    private class Target(val parent: JsonNode?, val key: String?, val index: Int?, val node: JsonNode)

    private val segmentPattern = Regex("""\.([^.\[]+)|\[\s*'([^']*)'\s*]|\[\s*"([^"]*)"\s*]|\[\s*(\*|\d+)\s*]""")

    private fun select(root: JsonNode, path: String): List<Target> {
        var targets = listOf(Target(null, null, null, root))
        /**
         * Only .name, ['name'], ["name"], [n] and [*] are read. Other JSONPath that Overlay 1.0
         * targets allow, such as filters, gives no error and is misread, so $..name acts as
         * $.name.
         */
        val segments = segmentPattern.findAll(path.trim().removePrefix("$")).map { match ->
            match.groupValues.drop(1).first { it.isNotEmpty() }
        }

        for (segment in segments) {
            targets = targets.flatMap { target -> children(target.node, segment) }
        }

        return targets
    }

    private fun children(node: JsonNode, segment: String): List<Target> = when {
        segment == "*" && node is ObjectNode -> node.properties().map { Target(node, it.key, null, it.value) }
        segment == "*" && node is ArrayNode -> node.mapIndexed { index, child -> Target(node, null, index, child) }
        node is ArrayNode && segment.toIntOrNull() != null ->
            listOfNotNull(node.get(segment.toInt())?.let { Target(node, null, segment.toInt(), it) })
        node is ObjectNode -> listOfNotNull(node.get(segment)?.let { Target(node, segment, null, it) })
        else -> emptyList()
    }

    private fun update(target: JsonNode, update: JsonNode) {
        when {
            target is ObjectNode && update is ObjectNode -> update.properties().forEach { (key, value) ->
                val existing = target.get(key)
                if (existing is ObjectNode && value is ObjectNode) update(existing, value)
                else target.set<JsonNode>(key, value.deepCopy())
            }
            target is ArrayNode -> target.add(update.deepCopy<JsonNode>())
        }
    }

    private fun remove(targets: List<Target>) {
        targets.sortedByDescending { it.index ?: -1 }.forEach { target ->
            when (val parent = target.parent) {
                is ObjectNode -> parent.remove(target.key)
                is ArrayNode -> parent.remove(target.index!!)
            }
        }
    }
}
