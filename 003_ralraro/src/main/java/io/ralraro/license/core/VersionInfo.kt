/*
 * Fixed build metadata for this module; describe joins the version with the short commit.
 */
package io.ralraro.license.core

object VersionInfo {
    val group: String = "io.ralraro.license"
    val name: String = "core"
    val version: String = "0.3.16"
    val gitCommit: String = "811ba6055cfd13a76b8bc3d56e2ac81328d17e73"
    val gitShortCommit: String = "811ba605"
    fun describe(): String = "v0.3.16(811ba605)"
}
