/*
 * Declares the contract test class run by the test command's JUnit launcher.
 */
package io.ralraro.kafka.cli.command

import io.ralraro.kafka.test.RalraroKafkaContractTest

class ContractTest : RalraroKafkaContractTest
