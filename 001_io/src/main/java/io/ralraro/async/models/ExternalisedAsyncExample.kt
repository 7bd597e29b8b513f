/*
 * Holds a channel, operation and message payload for one example.
 */
package io.ralraro.async.models

class ExternalisedAsyncExample(val channel: String, val operation: String, val messagePayload: String)
