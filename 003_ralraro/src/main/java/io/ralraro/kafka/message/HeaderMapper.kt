/*
 * Turns Kafka record headers into a string map by decoding each value as UTF-8.
 */
package io.ralraro.kafka.message

import org.apache.kafka.common.header.Headers

fun headersToMap(headers: Headers): Map<String, String> {
    return headers.takeIf { it.any() }?.associate {
        // A null header value becomes an empty string, and when a key repeats, the last header
        // wins.
        it.key() to String(it.value() ?: ByteArray(0), Charsets.UTF_8)
    } ?: emptyMap()
}
