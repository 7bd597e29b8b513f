/*
 * Unlike StubContractFiles, returns the source's stub contract entries as they are, without
 * filtering by path.
 */
package io.ralraro.kafka.message

import io.ralraro.core.utilities.ContractSource
import io.ralraro.core.utilities.ContractSourceEntry

internal object StubContracts : (ContractSource) -> List<ContractSourceEntry> {
    override fun invoke(source: ContractSource): List<ContractSourceEntry> {
        return source.stubContracts
    }
}
