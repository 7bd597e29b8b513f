/*
 * Supplies the two version lines picocli prints for --version, one for this module and one for the
 * core library, and parseVersions turns those lines back into a map.
 */
package io.ralraro.kafka.cli.command

import io.ralraro.async.ralraro.kafka.VersionInfo
import io.ralraro.ralraro.core.VersionInfo as RalraroVersionInfo

import picocli.CommandLine

class VersionProvider : CommandLine.IVersionProvider {
    companion object {
        fun parseVersions(): Map<String, String> {
            val versionInfo = VersionProvider().getVersion()
            return versionInfo.associate { line ->
                val (key, value) = line.split(": ").map { it.trim() }
                key to value
            }
        }
    }

    override fun getVersion(): Array<String> {
        return arrayOf(
            "Ralraro Kafka Version: " + VersionInfo.describe(),
            "Ralraro Version: " + RalraroVersionInfo.describe()
        )
    }
}
