/*
 * Top-level compile-time string constants: five take their own names as values, three are
 * bracketed tags, and two are short positive and negative resiliency test ids.
 */
package io.ralraro.kafka

const val EXAMPLES_DIR = "EXAMPLES_DIR"

const val OVERLAY_FILE = "OVERLAY_FILE"

const val CONSUMER_GROUP_ID = "CONSUMER_GROUP_ID"

const val RALRARO_TAG = "[Ralraro]"

const val RALRARO_TEST_TAG = "[Ralraro::Test]"

const val RALRARO_MOCK_TAG = "[Ralraro::Mock]"

const val POSITIVE_RESILIENCY_TEST_ID = "+ve"

const val NEGATIVE_RESILIENCY_TEST_ID = "-ve"

const val KAFKA_HOST = "KAFKA_HOST"

const val KAFKA_PORT = "KAFKA_PORT"
