/*
 * Exposes fixed build metadata through one shared singleton object.
 */
package io.ralraro.kafka

object VersionInfo {
    val version = "0.32.5"
    val gitCommit = "2db4285f0c7ee9304c3c3907b5fe0282433eaa40"
    val gitShortCommit = "2db4285f"
    val group = "io.ralraro.kafka"
    val name = "ralraro-kafka"
    /**
     * Joins version and short commit, giving "v0.32.5(2db4285f)".
     */
    fun describe(): String {
        return "v$version($gitShortCommit)"
    }
}
