package io.ralraro.kafka.example

class MessageRef(
    val name: String,
    val namespace: String = "",
    val version: String? = null
)
