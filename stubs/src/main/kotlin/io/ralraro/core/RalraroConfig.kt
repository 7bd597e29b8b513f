// Small working replacement of the maker's core config (io.ralraro.core), written from its callers.
// `getConfigFileName()` is here, apart from `configFileName`, because one caller names it as a function.
package io.ralraro.core

import io.ralraro.core.utilities.ContractSource
import io.ralraro.core.utilities.contractSourcesFrom

fun getConfigFileName(): String = configFileName

class RalraroConfig(val sources: List<ContractSource> = emptyList())

fun loadRalraroConfig(): RalraroConfig = RalraroConfig(contractSourcesFrom(configFileName))
