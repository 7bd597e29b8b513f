/*
 * Holds one topic's send outcome: it counts as sent only when a message exists and has no
 * errorMessage.
 */
package io.ralraro.kafka.outcome

data class MessageInfo(val topic: String, val messageSent: MessageSent?, val skipped: Boolean) {
    fun isSent(): Boolean {
        return messageSent != null && messageSent.errorMessage == null
    }
}
