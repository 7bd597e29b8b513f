/*
 * Data for one named example: a payload and optional headers (empty by default) for an operation
 * on a channel.
 */
package io.ralraro.async.spec

data class AsyncExample(
    val name: String,
    val channelName: String,
    val operation: String,
    val payload: String,
    val headers: Map<String, String> = emptyMap()
)
