// Small working replacement of the maker's async core (io.ralraro.async.core), written from its callers in 002.
package io.ralraro.async.core.internal.config

import io.ralraro.async.core.spec.loader.findSpecifications
import io.ralraro.core.RalraroConfig
import io.ralraro.core.loadRalraroConfig
import java.io.File

object RalraroConfigUtils {
    fun defaultSpecFiles(): List<File> = findSpecifications()

    fun ralraroConfig(): RalraroConfig = loadRalraroConfig()
}
