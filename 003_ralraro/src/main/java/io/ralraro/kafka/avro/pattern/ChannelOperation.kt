/*
 * Groups a message pattern with its example messages, name and description.
 */
package io.ralraro.kafka.avro.pattern

import io.ralraro.kafka.example.MessageExample

class ChannelOperation(
    val pattern: MessagePattern,
    val messages: List<MessageExample>,
    val name: String = "",
    val description: String
)
