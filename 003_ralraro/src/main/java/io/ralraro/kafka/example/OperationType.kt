/*
 * Defines four operation kinds, each printed as its lowercase label.
 */
package io.ralraro.kafka.example

enum class OperationType(private val label: String) {
    PUBLISH("publish"),
    SUBSCRIBE("subscribe"),
    SEND("send"),
    RECEIVE("receive");

    /**
     * String templates and concatenation therefore yield "publish", not "PUBLISH"; the enum name
     * stays uppercase.
     */
    override fun toString(): String = label
}
