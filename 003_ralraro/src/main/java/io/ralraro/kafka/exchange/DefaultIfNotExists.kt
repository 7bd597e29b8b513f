/*
 * Adapts the processor's default-value lookup into a function value that takes a lookup key and a
 * substitution type.
 */
package io.ralraro.kafka.exchange

import io.ralraro.core.value.Value
import io.ralraro.test.ExampleProcessor
import io.ralraro.test.SubstitutionType

internal class DefaultIfNotExists(private val receiver: ExampleProcessor) : (String, SubstitutionType) -> Value {
    override fun invoke(lookupKey: String, type: SubstitutionType): Value =
        receiver.defaultIfNotExits(lookupKey, type)
}
