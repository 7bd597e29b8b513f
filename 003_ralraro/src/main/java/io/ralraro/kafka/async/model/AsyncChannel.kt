/*
 * Describes a channel by its name and key name, with the named message references it carries.
 */
package io.ralraro.kafka.async.model

data class AsyncChannel(
    val name: String,
    val messages: List<AsyncMessage>,
    val keyName: String
) {
    data class AsyncMessage(
        val name: String,
        val ref: String
    )
}
