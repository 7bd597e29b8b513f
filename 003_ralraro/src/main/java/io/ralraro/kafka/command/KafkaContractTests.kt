/*
 * Re-declares the inherited contract test stream with @TestFactory so JUnit discovers it, and
 * delegates to the interface's implementation.
 */
package io.ralraro.kafka.command

import io.ralraro.kafka.RalraroKafkaContractTest
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestFactory
import java.util.stream.Stream

class KafkaContractTests: RalraroKafkaContractTest {
    @TestFactory
    override fun kafkaContractTests(): Stream<DynamicTest> {
        return super.kafkaContractTests()
    }
}
