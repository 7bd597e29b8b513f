// Small working replacement of the maker's core example assertions (io.ralraro.test.asserts), written from its
// caller. A reply example value "$eq(KEY)" or "$neq(KEY)" compares the reply value with the fact KEY (or with the
// text itself when no such fact exists); "$exists()" asks only that the reply has the key.
package io.ralraro.test.asserts

import io.ralraro.core.Result
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

interface Asserter {
    fun assert(currentFactStore: Map<String, Value>, actualFactStore: Map<String, Value>): Result
}

private val assertPattern = Regex("""^\$(eq|neq|exists)\((.*)\)$""")

fun parsedAssert(prefix: String, key: String, value: Value): Asserter? {
    val match = (value as? StringValue)?.let { assertPattern.matchEntire(it.string) } ?: return null
    val (keyword, expression) = match.destructured
    val fullKey = if (key.isEmpty()) prefix else "$prefix.$key"

    return object : Asserter {
        override fun assert(currentFactStore: Map<String, Value>, actualFactStore: Map<String, Value>): Result {
            val actual = currentFactStore[fullKey]
                ?: return Result.Failure("Expected key $fullKey to exist", breadCrumb = fullKey)
            if (keyword == "exists") return Result.Success()

            val expected = actualFactStore[expression]?.toStringLiteral() ?: expression
            val equal = actual.toStringLiteral() == expected
            return when {
                keyword == "eq" && !equal -> Result.Failure("Expected ${actual.toStringLiteral()} to equal $expected ($expression)", breadCrumb = fullKey)
                keyword == "neq" && equal -> Result.Failure("Expected ${actual.toStringLiteral()} not to equal $expected ($expression)", breadCrumb = fullKey)
                else -> Result.Success()
            }
        }
    }
}
