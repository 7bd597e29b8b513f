@file:JvmName("RalraroKafkaTestBaseKt")

package io.ralraro.kafka.test.junit

const val DEFAULT_WAIT_MESSAGE_TIMEOUT = 10000
