/*
 * Wraps a Kotlin function as a ContractsSelectorPredicate: select just calls it, and through
 * FunctionAdapter it exposes that function, so equality and hashing follow the wrapped function
 * rather than the adapter's identity.
 */
package io.ralraro.kafka.async.scenarios.contracts

import io.ralraro.core.utilities.ContractSource
import io.ralraro.core.utilities.ContractSourceEntry
import io.ralraro.core.utilities.ContractsSelectorPredicate
import kotlin.jvm.internal.FunctionAdapter

internal class PredicateAdapter(private val function: (ContractSource) -> List<ContractSourceEntry>) :
    ContractsSelectorPredicate, FunctionAdapter {
    override fun select(contractSource: ContractSource): List<ContractSourceEntry> {
        return function(contractSource)
    }

    override fun getFunctionDelegate(): Function<*> = function

    // Two adapters are equal when they wrap the same function
    override fun equals(other: Any?): Boolean =
        other is ContractsSelectorPredicate && other is FunctionAdapter &&
            getFunctionDelegate() == other.getFunctionDelegate()

    /**
     * Hashes the delegate, so adapters that compare equal, which share a delegate, also get equal
     * hash codes.
     */
    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
