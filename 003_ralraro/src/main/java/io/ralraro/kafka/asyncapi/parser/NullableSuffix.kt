/*
 * Strips one trailing "?" from a string; other strings come back unchanged.
 */
package io.ralraro.kafka.asyncapi.parser

fun removeNullableSuffix(s: String): String = s.removeSuffix("?")
