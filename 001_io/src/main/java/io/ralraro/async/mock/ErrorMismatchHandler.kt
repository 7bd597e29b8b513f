/*
 * Declares a single callback that receives an error as message text.
 */
package io.ralraro.async.mock

interface ErrorMismatchHandler {
    fun reportError(message: String)
}
