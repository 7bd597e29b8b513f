/*
 * Holds host, port, wait timeout and per-channel string lists, all defaulted.
 */
package io.ralraro.kafka.command

import kotlinx.serialization.Serializable

/**
 * Fields missing from decoded input take these defaults.
 */
@Serializable
data class KafkaConfigParams(
    val host: String = "localhost",
    val port: Int = 9092,
    val messageWaitTimeout: Int = 0,
    val channelParameters: Map<String, List<String>> = emptyMap()
)
