/*
 * Records one topic's send outcome; it succeeds only when a message was sent with no error.
 */
package io.ralraro.kafka.test

data class MessageInfo(val topic: String, val messageSent: MessageSent?, val skipped: Boolean) {
    fun success(): Boolean {
        return messageSent != null && messageSent.errorMessage == null
    }
}
