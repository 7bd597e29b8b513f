/*
 * Holds a message payload with optional headers text and version, which get default values when
 * omitted.
 */
package io.ralraro.kafka.example

class MessageRef(
    val payload: String,
    val headers: String = "",
    val version: String? = null
)
