/*
 * Single-method contract for anything that receives a mismatch error as a plain message string.
 */
package io.ralraro.kafka

interface ErrorMismatchHandler {
    fun reportError(message: String)
}
