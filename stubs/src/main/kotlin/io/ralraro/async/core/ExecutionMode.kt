// Small working replacement of the maker's async core (io.ralraro.async.core), written from its callers in 002.
package io.ralraro.async.core

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.log.logger

enum class ExecutionMode { MOCK, TEST }

fun withTag(message: String, mode: ExecutionMode?): String {
    val tag = when (mode) {
        ExecutionMode.MOCK -> "[Ralraro::Mock]"
        ExecutionMode.TEST -> "[Ralraro::Test]"
        null -> "[Ralraro]"
    }
    return "$tag $message"
}

fun consoleLogWithTag(message: String, mode: ExecutionMode? = null) = logger.log(withTag(message, mode))

fun debugLogWithTag(message: String, mode: ExecutionMode? = null) = logger.debug(withTag(message, mode))

fun Any.asString(): String = this as? String ?: ObjectMapper().writeValueAsString(this)
