// Small working replacement of the maker's core config-file name (io.ralraro.core), written from its callers.
package io.ralraro.core

const val configFileName: String = "ralraro.json"
