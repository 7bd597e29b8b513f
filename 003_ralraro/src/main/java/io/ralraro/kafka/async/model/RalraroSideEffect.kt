/*
 * Holds a side-effect command and its ISO-8601 timeout, five seconds by default.
 */
package io.ralraro.kafka.async.model

import org.joda.time.Period

data class RalraroSideEffect(
    val command: String = "",
    val timeout: String = "PT5S"
) {
    /**
     * Parsing throws on malformed text, and converting a period that contains months or years also
     * throws.
     */
    fun getTimeoutMillis(): Long = Period.parse(this.timeout).toStandardDuration().millis
}
