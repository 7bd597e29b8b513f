/*
 * Helpers for deciding which messages or keys remain after filtering.
 */
package io.ralraro.kafka.message

import io.ralraro.kafka.channel.ChannelPattern

const val EXTENDED_SCHEMA = "EXTENDED_SCHEMA"

fun headersMatch(message: KafkaMessage, filteredHeaders: Map<String, String>): Boolean {
    // An empty filter matches every message. Otherwise each filter header must be present with
    // exactly that value.
    return filteredHeaders.isEmpty() || filteredHeaders.all { (key, value) -> message.headers[key] == value }
}

/**
 * Keys listed in any pattern map are removed. For example, [a,b,c] minus patterns [{a},{c}] gives
 * {b}. Duplicates collapse into the set.
 */
fun subtractKeys(messageKeys: List<String>, patterns: List<Map<String, ChannelPattern>>): Set<String> {
    val subtractKeys = patterns.flatMap { it.keys }
    return messageKeys.toSet() - subtractKeys.toSet()
}
