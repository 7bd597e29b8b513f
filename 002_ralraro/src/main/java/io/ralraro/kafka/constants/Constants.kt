/*
 * Holds the shared protocol name constant "kafka".
 */
package io.ralraro.kafka.constants

const val KAFKA_PROTOCOL = "kafka"
