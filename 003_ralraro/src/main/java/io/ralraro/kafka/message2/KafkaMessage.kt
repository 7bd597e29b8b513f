/*
 * Holds a message's payload and headers as strings, both defaulting empty.
 */
package io.ralraro.kafka.message2

class KafkaMessage(
    val payload: String = "",
    val headers: String = "",
    val raw: String? = null
)
