/*
 * Loads a workflow from a JSON file and, when variable maps are given, expands its {name}
 * placeholders once per map. load decodes the file first, then applyVariables rebuilds every field
 * through substituteVars and joins the results of each map.
 */
package io.ralraro.kafka.runner.context

import io.ralraro.core.pattern.ContractException
import java.io.File
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
@SerialName("io.ralraro.kafka.internal.kafka.test.config.Workflow")
class Workflow(
    val topicOrder: List<String> = emptyList(),
    val events: Map<String, String> = emptyMap(),
    val store: Map<String, Map<String, String>> = emptyMap(),
    val replace: Map<String, Map<String, String>> = emptyMap()
) {
    companion object WorkflowLoader {
        private val json = Json { prettyPrint = true }

        @JvmStatic
        fun load(path: String, variables: List<Map<String, String>> = emptyList()): Workflow {
            val workflow = loadPath(path)
            // An empty variable list becomes null, so the decoded workflow is returned without any
            // substitution.
            return when (variables.ifEmpty { null }) {
                null -> workflow
                else -> applyVariables(workflow, variables)
            }
        }

        private fun loadPath(path: String): Workflow {
            val file = File(path)
            // A missing path is reported as ContractException before any read is attempted.
            if (file.exists()) return loadFile(file)
            throw ContractException("Workflow file is not found!")
        }

        private fun loadFile(file: File) = json.decodeFromString<Workflow>(file.readText())

        private fun applyVariables(workflow: Workflow, variables: List<Map<String, String>>): Workflow {
            return Workflow(
                topicOrder = substituteStrings(workflow.topicOrder, variables),
                events = substituteMap(workflow.events, variables),
                store = substituteNestedMap(workflow.store, variables),
                replace = substituteNestedMap(workflow.replace, variables)
            )
        }

        /**
         * Each variable map yields a full copy of the list, so two maps over topics [a] give two
         * entries, one per map, in map order.
         */
        private fun substituteStrings(values: List<String>, variables: List<Map<String, String>>): List<String> =
            variables.flatMap { v -> values.map { substituteVars(it, v) } }

        /**
         * Keys and values are both substituted, and toMap keeps the last pair when several maps
         * produce the same key.
         */
        private fun substituteMap(values: Map<String, String>, variables: List<Map<String, String>>): Map<String, String> =
            variables.flatMap { v ->
                values.map { (k, template) ->
                    substituteVars(k, v) to substituteVars(template, v)
                }
            }.toMap()

        /**
         * Only outer keys are substituted. Inner maps are carried over unchanged.
         */
        private fun substituteNestedMap(values: Map<String, Map<String, String>>, variables: List<Map<String, String>>): Map<String, Map<String, String>> {
            return variables.flatMap { v ->
                values.map { (k, value) ->
                    substituteVars(k, v) to value
                }
            }.toMap()
        }

        private fun substituteVars(text: String, variables: Map<String, String>): String {
            var result = text
            // Replacements run in the map's iteration order, so a value that contains another
            // {name} can be replaced by a later entry.
            variables.forEach { (name, value) ->
                result = result.replace("{$name}", value)
            }
            return stripPlaceholders(result)
        }

        // Removes unresolved {placeholders}, collapses doubled dots and trims leading/trailing dots
        private fun stripPlaceholders(text: String): String {
            // For example, "orders.{env}.{region}" with env=dev becomes "orders.dev.{region}",
            // then "orders.dev.", and finally "orders.dev".
            return text.replace(Regex("\\{[^}]*}"), "")
                .replace(Regex("\\.{2,}"), ".")
                .replace(Regex("^\\.|\\.$"), "")
        }
    }
}
