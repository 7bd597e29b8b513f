/*
 * Splits a dotted path into segments, consumed head-first via tail().
 */
package io.ralraro.kafka.outcome

data class JSONPath(val path: List<String>) {
    /**
     * "a.b" yields [a, b], and "" yields one empty segment, so isEmpty is false.
     */
    constructor(path: String) : this(path.split("."))

    val isSingleSegment: Boolean = path.size == 1
    val isEmpty: Boolean = path.isEmpty()

    fun head(): String = path.first()
    fun tail(): JSONPath = JSONPath(path.drop(1))
}
