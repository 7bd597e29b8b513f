// Small working replacement of the maker's core contract-source look-up (io.ralraro.core.utilities), written from
// its callers. The config file is plain JSON: {"sources":[{"stub":["a.yaml"],"test":["b.yaml"]}]}; each path is
// taken relative to the config file's folder.
package io.ralraro.core.utilities

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File

data class ContractSourceEntry(val path: String)

class ContractSource(val stubContracts: List<ContractSourceEntry>, val testContracts: List<ContractSourceEntry>)

fun interface ContractsSelectorPredicate {
    fun select(source: ContractSource): List<ContractSourceEntry>
}

fun contractFilePathsFrom(
    configFilePath: String,
    workingDirectory: String,
    selector: ContractsSelectorPredicate
): List<ContractSourceEntry> {
    val configFile = File(configFilePath)
    if (!configFile.exists()) return emptyList()

    val config = ObjectMapper().readTree(configFile)
    fun entries(source: JsonNode, key: String): List<ContractSourceEntry> =
        source.path(key).map { path ->
            val file = File(path.asText())
            ContractSourceEntry(if (file.isAbsolute) file.path else File(configFile.parentFile, file.path).path)
        }

    return config.path("sources").flatMap { source ->
        selector.select(ContractSource(stubContracts = entries(source, "stub"), testContracts = entries(source, "test")))
    }
}
