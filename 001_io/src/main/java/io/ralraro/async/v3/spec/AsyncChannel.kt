/*
 * Models a named channel and the messages it carries, each paired with a reference string.
 */
package io.ralraro.async.v3.spec

data class AsyncChannel(
    val name: String,
    val messages: List<AsyncMessage>,
) {
    data class AsyncMessage(
        val name: String,
        val ref: String
    )
}
