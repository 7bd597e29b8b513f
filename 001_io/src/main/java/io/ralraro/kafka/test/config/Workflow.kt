/*
 * Loads a workflow description from a JSON file and can expand it over several parameter sets.
 * load decodes the file. When parameter sets are given, it builds a new Workflow. In it, the topic
 * order, event entries and store and replace keys are repeated once per set, with {name}
 * placeholders filled from that set. Placeholders left unfilled are then stripped, and stray dots
 * are tidied.
 */
package io.ralraro.kafka.test.config

import io.ralraro.core.pattern.ContractException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File

@Serializable
class Workflow(
    val topicOrder: List<String> = emptyList(),
    val events: Map<String, String> = emptyMap(),
    val store: Map<String, Map<String, String>> = emptyMap(),
    val replace: Map<String, Map<String, String>> = emptyMap(),
) {
    companion object {
        /**
         * prettyPrint only affects encoding; decoding uses the default settings, so a JSON field
         * the class does not declare makes decoding fail.
         */
        private val JSONFormatter = Json { prettyPrint = true }

        @JvmStatic
        fun load(workflowFilePath: String, parameters: List<Map<String, String>> = emptyList()): Workflow {
            val workflow = loadFromPath(workflowFilePath)
            // With no parameter sets the decoded workflow is returned as is, so any {placeholders}
            // in it stay untouched.
            return if (parameters.isEmpty()) {
                workflow
            } else {
                applyParameters(workflow, parameters)
            }
        }

        private fun loadFromPath(path: String): Workflow {
            val workflowFile = File(path)
            // A missing path raises ContractException; other read failures surface from readText.
            if (workflowFile.exists()) {
                return parseFile(workflowFile)
            }

            throw ContractException("Workflow file is not found!")
        }

        private fun parseFile(file: File): Workflow {
            val workflowContent = file.readText()
            return JSONFormatter.decodeFromString(workflowContent)
        }

        private fun applyParameters(workflow: Workflow, parameters: List<Map<String, String>>): Workflow {
            val updatedTopicOrder = expandTopicOrder(workflow.topicOrder, parameters)
            val updatedEvents = expandEvents(workflow.events, parameters)
            val updatedStore = expandStore(workflow.store, parameters)
            val updatedReplace = expandStore(workflow.replace, parameters)

            return Workflow(
                topicOrder = updatedTopicOrder,
                events = updatedEvents,
                store = updatedStore,
                replace = updatedReplace,
            )
        }

        /**
         * Output is grouped by parameter set: sets A and B over topics [t1, t2] give [t1 with A,
         * t2 with A, t1 with B, t2 with B], keeping duplicates.
         */
        private fun expandTopicOrder(
            topicOrder: List<String>,
            parameters: List<Map<String, String>>,
        ): List<String> = parameters.flatMap { paramSet ->
            topicOrder.map { topic -> substituteParameters(topic, paramSet) }
        }

        /**
         * toMap keeps the last pair for a repeated key, so sets that resolve to the same contract
         * path collapse into one entry holding the later set's value.
         */
        private fun expandEvents(
            events: Map<String, String>,
            parameters: List<Map<String, String>>,
        ): Map<String, String> = parameters.flatMap { paramSet ->
            events.entries.map { (contractPath, subscribesTo) ->
                substituteParameters(contractPath, paramSet) to substituteParameters(subscribesTo, paramSet)
            }
        }.toMap()

        /**
         * Only outer keys are substituted; each inner map is carried over unchanged. This serves
         * both store and replace.
         */
        private fun expandStore(
            store: Map<String, Map<String, String>>,
            parameters: List<Map<String, String>>,
        ): Map<String, Map<String, String>> = parameters.flatMap { paramSet ->
            store.entries.map { (key, config) ->
                substituteParameters(key, paramSet) to config
            }
        }.toMap()

        private fun substituteParameters(value: String, params: Map<String, String>): String {
            val updated = params.entries.fold(value) { current, (key, replacement) ->
                if (replacement.isEmpty()) {
                    current.replace("{$key}", "")
                } else {
                    current.replace("{$key}", replacement)
                }
            }

            return removePlaceholders(updated)
        }

        // Drops unresolved {placeholders}, collapses doubled dots and trims leading/trailing dots
        private fun removePlaceholders(value: String): String {
            var updated = value
            // Example: "orders.{region}.prod" becomes "orders..prod" here, then "orders.prod" on
            // the next line.
            updated = updated.replace(Regex("\\{[^}]*}"), "")
            // This is one non-overlapping pass, so three dots in a row become two.
            updated = updated.replace("..", ".")
            // At most one leading dot and one trailing dot are removed.
            updated = updated.replace(Regex("^\\.|\\.$"), "")
            return updated
        }
    }
}
