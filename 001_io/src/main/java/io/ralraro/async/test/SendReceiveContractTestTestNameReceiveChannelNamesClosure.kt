package io.ralraro.async.test

import io.ralraro.async.models.KafkaMessage

internal object SendReceiveContractTestTestNameReceiveChannelNamesClosure : (KafkaMessage) -> CharSequence {
    override fun invoke(message: KafkaMessage): CharSequence = message.topic
}
