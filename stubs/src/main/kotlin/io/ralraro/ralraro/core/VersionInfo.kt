// Small working replacement of the maker's core version info (io.ralraro.ralraro.core), written from its caller:
// the core is not in the project, so the version names the stand-in in stubs/.
package io.ralraro.ralraro.core

object VersionInfo {
    val version = "stubs"

    fun describe(): String = "v$version (stand-in core in stubs/)"
}
