/*
 * Holds one boolean flag, with data-class equality, hashing and copy.
 */
package io.ralraro.kafka.mock.api

data class Response(
    val received: Boolean
)
