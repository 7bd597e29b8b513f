package io.ralraro.kafka.mock

import io.ralraro.core.utilities.ContractSource
import io.ralraro.core.utilities.ContractSourceEntry
import io.ralraro.core.utilities.ContractsSelectorPredicate

// Adapts a plain function to the ContractsSelectorPredicate interface.
internal class KafkaMockV2SamIoRalraroCoreUtilitiesContractsSelectorPredicateClosure0(
    private val function: (ContractSource) -> List<ContractSourceEntry>
) : ContractsSelectorPredicate {
    override fun select(source: ContractSource): List<ContractSourceEntry> = function(source)
}
