/*
 * Adapts a Kotlin function to ContractsSelectorPredicate by forwarding each select call to it and
 * exposing it as the delegate used for equality and hashing.
 */
package io.ralraro.kafka.message

import io.ralraro.core.utilities.ContractSource
import io.ralraro.core.utilities.ContractSourceEntry
import io.ralraro.core.utilities.ContractsSelectorPredicate
import kotlin.Function
import kotlin.jvm.internal.FunctionAdapter

internal class ContractSelectorAdapter(
    private val function: (ContractSource) -> List<ContractSourceEntry>
) : ContractsSelectorPredicate, FunctionAdapter {
    override fun select(source: ContractSource): List<ContractSourceEntry> {
        return function(source)
    }

    override fun getFunctionDelegate(): Function<*> {
        return function
    }

    /**
     * Adapters wrapping the same function compare equal and hash alike, because both checks go
     * through the wrapped function.
     */
    override fun equals(other: Any?): Boolean {
        return other is ContractsSelectorPredicate && other is FunctionAdapter &&
            getFunctionDelegate() == other.getFunctionDelegate()
    }

    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }
}
