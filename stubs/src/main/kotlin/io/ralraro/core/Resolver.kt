// Small working replacement of the maker's core library (io.ralraro.core.Resolver), written from its callers in the
// three parts: the named patterns ("(Name)") of a specification and the rules for missing / unexpected keys.
package io.ralraro.core

import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.PatternCycleException
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.UnexpectedKeyCheck
import io.ralraro.core.pattern.ValidateUnexpectedKeys

// checkMissingKeys: a required key absent from a value is a failure; unexpectedKeyCheck: what a key the pattern lacks is.
data class KeyCheck(
    val checkMissingKeys: Boolean = true,
    val unexpectedKeyCheck: UnexpectedKeyCheck = ValidateUnexpectedKeys
)

val PARTIAL_KEYCHECK = KeyCheck(checkMissingKeys = false)

// A placeholder the maker's core stands in for when resolving example substitutions.
class Substitution

data class Resolver(
    val factStore: Map<String, Any> = emptyMap(),
    val mockMode: Boolean = false,
    val newPatterns: Map<String, Pattern> = emptyMap(),
    val findKeyErrorCheck: KeyCheck = KeyCheck(),
    val isNegative: Boolean = false,
    val cyclePreventionStack: List<String> = emptyList()
) {
    fun withUnexpectedKeyCheck(unexpectedKeyCheck: UnexpectedKeyCheck): Resolver =
        copy(findKeyErrorCheck = findKeyErrorCheck.copy(unexpectedKeyCheck = unexpectedKeyCheck))

    fun partializeKeyCheck(): Resolver = copy(findKeyErrorCheck = findKeyErrorCheck.copy(checkMissingKeys = false))

    fun getPattern(patternName: String): Pattern =
        newPatterns[patternName] ?: throw ContractException("Type $patternName does not exist")

    fun <T> withCyclePrevention(pattern: Pattern, block: (Resolver) -> T): T = block(this)

    // Generation through a named pattern that is already being generated would never end: it is refused, and the
    // caller (an optional key, a list, an alternative) leaves it out.
    internal fun enteringPattern(patternName: String): Resolver {
        if (patternName in cyclePreventionStack)
            throw PatternCycleException("Invalid pattern cycle: ${(cyclePreventionStack + patternName).joinToString(" -> ")}")
        return copy(cyclePreventionStack = cyclePreventionStack + patternName)
    }
}
