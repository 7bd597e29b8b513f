/*
 * Pairs a success flag with a message text that defaults to empty.
 */
package io.ralraro.async.models

data class SendReceiveMessageResult(
    val success: Boolean,
    val message: String = ""
)
