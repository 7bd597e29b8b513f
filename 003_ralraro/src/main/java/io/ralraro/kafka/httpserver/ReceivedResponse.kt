/*
 * Holds one flag saying whether something was received.
 */
package io.ralraro.kafka.httpserver

data class ReceivedResponse (
    val received: Boolean,
) {
    /**
     * Replaces the data-class default, printing "Response(received=...)".
     */
    override fun toString(): String {
        return "Response(received=$received)"
    }
}
