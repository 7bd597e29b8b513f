// Small working replacement of the maker's core library (io.ralraro.core.Result), written from its callers in the
// three parts: the outcome of matching a value against a pattern, with the path (breadcrumb) of each failure.
package io.ralraro.core

sealed class Result {
    abstract fun isSuccess(): Boolean

    abstract fun reportString(): String

    abstract fun breadCrumb(breadCrumb: String): Result

    class Success : Result() {
        override fun isSuccess(): Boolean = true
        override fun reportString(): String = ""
        override fun breadCrumb(breadCrumb: String): Result = this
        override fun toString(): String = "Success"
    }

    // A failure with its message and path; a combined failure (fromFailures) holds its parts in `failures`.
    class Failure(
        val message: String = "",
        val breadCrumb: String = "",
        val failures: List<Failure> = emptyList()
    ) : Result() {
        override fun isSuccess(): Boolean = false

        override fun breadCrumb(breadCrumb: String): Result =
            Failure(message, joinBreadCrumbs(breadCrumb, this.breadCrumb), failures)

        // Each failure as (path, message)
        fun entries(prefix: String = ""): List<Pair<String, String>> {
            val path = joinBreadCrumbs(prefix, breadCrumb)
            return when {
                failures.isNotEmpty() -> failures.flatMap { it.entries(path) }
                else -> listOf(path to message)
            }
        }

        override fun reportString(): String =
            entries().joinToString(System.lineSeparator() + System.lineSeparator()) { (path, message) ->
                if (path.isBlank()) message
                else ">> $path" + System.lineSeparator() + System.lineSeparator() + message.prependIndent("   ")
            }

        override fun toString(): String = reportString()

        companion object {
            fun fromFailures(failures: List<Failure>): Failure =
                if (failures.size == 1) failures.single() else Failure(failures = failures)
        }
    }

    companion object {
        fun fromFailures(failures: List<Failure>): Result = Failure.fromFailures(failures)

        fun fromResults(results: List<Result>): Result {
            val failures = results.filterIsInstance<Failure>()
            return if (failures.isEmpty()) Success() else Failure.fromFailures(failures)
        }
    }
}

internal fun joinBreadCrumbs(prefix: String, breadCrumb: String): String = when {
    prefix.isBlank() -> breadCrumb
    breadCrumb.isBlank() -> prefix
    breadCrumb.startsWith("[") -> prefix + breadCrumb
    else -> "$prefix.$breadCrumb"
}
