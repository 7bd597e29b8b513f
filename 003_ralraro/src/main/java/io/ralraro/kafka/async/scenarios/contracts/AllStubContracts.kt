/*
 * Returns a contract source's stub contract entries unchanged, as a function object usable as a
 * mapper.
 */
package io.ralraro.kafka.async.scenarios.contracts

import io.ralraro.core.utilities.ContractSource
import io.ralraro.core.utilities.ContractSourceEntry

internal object AllStubContracts : (ContractSource) -> List<ContractSourceEntry> {
    override fun invoke(source: ContractSource): List<ContractSourceEntry> {
        return source.stubContracts
    }
}
