/*
 * A concrete class for RalraroKafkaContractTest, adding no members of its own.
 */
package io.ralraro.kafka.test

import io.ralraro.async.junit.RalraroKafkaContractTest

@Suppress("unused")
class RalraroKafkaContractTestImpl: RalraroKafkaContractTest
