package io.ralraro.kafka.example

enum class Operation2(private val label: String) {
    PUBLISH("publish"),
    SUBSCRIBE("subscribe"),
    SEND("send"),
    RECEIVE("receive");

    override fun toString(): String = label
}
