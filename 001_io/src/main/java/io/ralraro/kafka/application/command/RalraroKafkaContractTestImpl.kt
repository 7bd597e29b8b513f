/*
 * Gives RalraroKafkaContractTest a concrete class that adds no members of its own.
 */
package io.ralraro.kafka.application.command

import io.ralraro.async.junit.RalraroKafkaContractTest

class RalraroKafkaContractTestImpl: RalraroKafkaContractTest
