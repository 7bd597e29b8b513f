/*
 * Keeps only the stub contract entries whose path passes EmbeddedKafka's isContractFile check,
 * preserving order; with brings that member extension into scope.
 */
package io.ralraro.kafka.async.scenarios.contracts

import io.ralraro.core.utilities.ContractSource
import io.ralraro.core.utilities.ContractSourceEntry

internal object StubContractFiles : (ContractSource) -> List<ContractSourceEntry> {
    override fun invoke(contractSource: ContractSource): List<ContractSourceEntry> {
        return contractSource.stubContracts.filter {
            with(EmbeddedKafka) { it.path.isContractFile() }
        }
    }
}
