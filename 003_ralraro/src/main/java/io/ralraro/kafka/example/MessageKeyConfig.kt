/*
 * Carries key settings: an enabled flag, a list of parts (empty by default) and a separator that
 * defaults to a hyphen.
 */
package io.ralraro.kafka.example

class MessageKeyConfig(
    val enabled: Boolean,
    val parts: List<String> = emptyList(),
    val separator: String = "-"
)
