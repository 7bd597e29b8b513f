/*
 * Send or receive direction; toString yields the lowercase text that validateAction puts in its
 * error messages.
 */
package io.ralraro.kafka.async.model

enum class ChannelAction(private val text: String) {
    SEND("send"),
    RECEIVE("receive");

    override fun toString(): String {
        return text
    }
}
