/*
 * Names a case that pairs one sent KafkaMessage with a list of received ones.
 */
package io.ralraro.async.spec

import io.ralraro.async.models.KafkaMessage

data class SendReceiveExample(
    val name: String,
    val sendMessage: KafkaMessage,
    val receiveMessages: List<KafkaMessage>
)
