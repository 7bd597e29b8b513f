@file:JvmName("TestExecutionResultKt")

package io.ralraro.kafka.test

fun nameFromTopic(topic: String): String {
    return topic.split(".").dropLast(1).last()
}

fun testName(test: ContractTest): String {
    return nameFromTopic(test.requestTopic)
}
