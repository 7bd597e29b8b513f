/*
 * Pairs a topic with a count expected for that topic.
 */
package io.ralraro.async.models

data class Expectation(val topic: String, val count: Int)
