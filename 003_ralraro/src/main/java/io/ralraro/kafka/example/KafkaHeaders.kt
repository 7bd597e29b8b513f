/*
 * Converts Kafka headers to a string map; duplicate keys keep the last value, and null values
 * become empty strings.
 */
package io.ralraro.kafka.example

import org.apache.kafka.common.header.Headers

fun toMap(headers: Headers): Map<String, String> = when {
    headers.iterator().hasNext().not() -> emptyMap()
    else -> headers.associate { it.key() to String(it.value() ?: ByteArray(0)) }
}
