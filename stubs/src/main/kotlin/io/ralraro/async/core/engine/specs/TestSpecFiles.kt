// Small working replacement of the maker's async core (io.ralraro.async.core), written from its callers in 002.
package io.ralraro.async.core.engine.specs

import io.ralraro.async.core.spec.loader.specificationsFrom
import java.io.File

// The specs to test: the test contracts of ralraro.json, else the AsyncAPI files in the working directory.
fun testSpecFiles(): List<File> = specificationsFrom { it.testContracts }
