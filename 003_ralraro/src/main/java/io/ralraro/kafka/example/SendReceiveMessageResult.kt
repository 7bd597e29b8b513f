/*
 * Pairs a success flag with a message that is empty unless given, and as a data class compares by
 * value.
 */
package io.ralraro.kafka.example

data class SendReceiveMessageResult(
    val success: Boolean,
    val message: String = ""
)
