/*
 * Stores elapsed milliseconds and renders them as decimal seconds.
 */
package io.ralraro.kafka.outcome

data class Duration(val elapsed: Long) {
    constructor(startTime: Long, endTime: Long) : this(endTime - startTime)

    /**
     * For example, 1234 becomes "1.234" and 5 becomes "0.005".
     */
    fun toSecondsString(): String = "${elapsed / 1000}.${(elapsed % 1000).toString().padStart(3, '0')}"
}
