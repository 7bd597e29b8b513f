/*
 * Holds fixed build metadata for this module; describe() renders only the version, giving
 * "v1.0.6".
 */
package io.ralraro.async.ralraro.kafka

object VersionInfo {
    val version = "1.0.6"
    val gitCommit = "6ef1342fa38ab2b02353bb9ba2199ae0f5e3fb6d"
    val gitShortCommit = "6ef1342f"
    val group = "io.ralraro.async"
    val name = "ralraro-kafka"

    fun describe(): String = "v$version"
}
