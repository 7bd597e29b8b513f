// Small working replacement of the maker's core config (io.ralraro.core), written from its callers: the config file's
// name, and the config object, which the parts only pass on (the contract sources are read by contractFilePathsFrom).
package io.ralraro.core

const val configFileName: String = "ralraro.json"

fun getConfigFileName(): String = configFileName

class RalraroConfig

fun loadRalraroConfig(): RalraroConfig = RalraroConfig()
