/*
 * Wraps an ExampleProcessor so that its pattern lookup can be passed wherever a two-argument
 * function from a name and a SubstitutionType to a Value is expected.
 */
package io.ralraro.kafka.example.channel

import io.ralraro.core.value.Value
import io.ralraro.test.ExampleProcessor
import io.ralraro.test.SubstitutionType

// The function reference ExampleProcessor::ifNotExitsToLookupPattern
internal class LookupPatternIfNotExists(private val receiver: ExampleProcessor) : Function2<String, SubstitutionType, Value> {
    fun lookupPattern(name: String, type: SubstitutionType): Value {
        return receiver.ifNotExitsToLookupPattern(name, type)
    }

    /**
     * Routes through lookupPattern, so both entry points reach the receiver the same way.
     */
    override fun invoke(name: String, type: SubstitutionType): Value {
        return lookupPattern(name, type)
    }
}
