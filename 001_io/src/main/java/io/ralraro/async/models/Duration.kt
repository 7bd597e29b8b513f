/*
 * Formats an elapsed count as seconds with three decimals: 5 gives "0.005".
 */
package io.ralraro.async.models

data class Duration (val elapsed: Long) {
    constructor(startTime: Long, endTime: Long): this(endTime - startTime)

    fun asString() = "${elapsed / 1000}.${(elapsed % 1000).toString().padStart(3, '0')}"
}
