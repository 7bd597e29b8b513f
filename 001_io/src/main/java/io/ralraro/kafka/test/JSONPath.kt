/*
 * Walks a dot-separated path segment by segment: next() reads the first segment, rest() drops it.
 */
package io.ralraro.kafka.test

data class JSONPath(val path: List<String>) {
    constructor(path: String): this(path.split("."))

    val pointsToLeaf: Boolean = path.size == 1

    val empty: Boolean = path.isEmpty()

    fun next(): String = this.path.first()

    fun rest(): JSONPath {
        return JSONPath(this.path.drop(1))
    }
}
