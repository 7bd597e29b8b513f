/*
 * Lists operation kinds whose toString gives the lowercase name, so PUBLISH prints publish.
 */
package io.ralraro.async.models

enum class OperationType(private val value: String) {
  PUBLISH("publish"),
  SUBSCRIBE("subscribe"),
  SEND("send"),
  RECEIVE("receive");

  override fun toString(): String = value
}
