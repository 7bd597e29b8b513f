/*
 * Pairs a topic name with an expected count as a value type.
 */
package io.ralraro.kafka.example

data class Expectation(val topic: String, val count: Int)
