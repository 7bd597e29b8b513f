/*
 * Carries a payload string, optional headers text and an optional raw message.
 */
package io.ralraro.async.models

class MessageData(
  val payload: String,

  val headers: String = "",

  val rawMessage: String? = null,
)
