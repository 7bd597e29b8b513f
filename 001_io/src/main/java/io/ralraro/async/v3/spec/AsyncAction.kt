/*
 * Lists the two actions an operation can take, each printing as a lowercase word.
 */
package io.ralraro.async.v3.spec

enum class AsyncAction(private val value: String) {
    SEND("send"),
    RECEIVE("receive");

    override fun toString() = value
}
