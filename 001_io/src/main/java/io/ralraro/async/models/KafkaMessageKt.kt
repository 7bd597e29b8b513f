@file:JvmName("KafkaMessageKt")

package io.ralraro.async.models

import org.apache.kafka.common.header.Headers

fun extractHeadersAsMap(headers: Headers): Map<String, String> {
  if(!headers.iterator().hasNext())
    return emptyMap()

  return headers.associate { header ->
    header.key() to String(header.value(), Charsets.UTF_8)
  }
}
