// Small working replacement of the maker's async core (io.ralraro.async.core), written from its callers in 002.
package io.ralraro.async.core.internal.exception

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.constants.newLine
import io.ralraro.core.Result

class ValidationException(val topic: String, val result: Result.Failure) : Exception(result.reportString()) {
    fun log(mode: ExecutionMode) {
        consoleLogWithTag("The message received on '$topic' matches no operation of the specification:$newLine${result.reportString()}", mode)
    }
}
