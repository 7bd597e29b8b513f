/*
 * Immutable value holding one flag that reports whether something was received.
 */
package io.ralraro.kafka

data class Response (val received: Boolean)
