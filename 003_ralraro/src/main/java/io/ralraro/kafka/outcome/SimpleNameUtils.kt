/*
 * Returns the second-to-last dotted segment, or the whole name without dots.
 */
package io.ralraro.kafka.outcome

fun lastSegment(name: String): String = name.split(".").dropLast(1).lastOrNull() ?: name

fun lastSegment(execution: ScenarioExecution): String = lastSegment(execution.requestTopic)
