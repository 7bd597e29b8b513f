// Small working replacement of the maker's async core (io.ralraro.async.core), written from its callers in 002.
// One rule for finding specs: the contracts listed in ralraro.json, else the AsyncAPI files in the working directory.
package io.ralraro.async.core.spec.loader

import io.ralraro.core.configFileName
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.ContractSource
import io.ralraro.core.utilities.ContractSourceEntry
import io.ralraro.core.utilities.contractFilePathsFrom
import java.io.File

private val specExtensions = setOf("yaml", "yml", "json")

fun findSpecifications(): List<File> = specificationsFrom { it.stubContracts }

fun specificationsFrom(selector: (ContractSource) -> List<ContractSourceEntry>): List<File> {
    val configured = contractFilePathsFrom(configFileName, ".ralraro") { selector(it) }
        .map { File(it.path) }
        .filter { it.extension in specExtensions }
    if (configured.isNotEmpty()) return configured

    return File(".").listFiles { file -> file.isFile && file.extension in specExtensions && isAsyncApi(file) }
        ?.sortedBy { it.name } ?: emptyList()
}

fun loadSpecification(path: String): File {
    val file = File(path)
    if (!file.isFile) throw ContractException("Specification file '$path' does not exist")
    return file
}

private fun isAsyncApi(file: File): Boolean =
    file.useLines { lines -> lines.take(20).any { it.trimStart().trimStart('{').trimStart().removePrefix("\"").startsWith("asyncapi") } }
