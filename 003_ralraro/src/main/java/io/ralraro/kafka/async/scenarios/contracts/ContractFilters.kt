/*
 * Helpers for contract filtering: matching a consumed message's headers against expected values,
 * and taking the set difference of two key lists.
 */
package io.ralraro.kafka.async.scenarios.contracts

import io.ralraro.kafka.message.KafkaMessage as ConsumedMessage

fun matchesHeaders(message: ConsumedMessage, headerMap: Map<String, String>): Boolean {
    if (headerMap.isEmpty()) return true
    return headerMap.all { (key, value) ->
        message.headers[key] == value
    }
}

fun subtractKeys(keys: List<String>, toRemove: List<String>): Set<String> {
    // Duplicates collapse and order is lost, and removals not present in keys are ignored.
    return keys.toSet() - toRemove.toSet()
}
