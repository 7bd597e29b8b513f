/*
 * Exposes the inherited kafkaContractTests dynamic tests to JUnit by overriding the method under
 * @TestFactory and delegating to it unchanged.
 */
package io.ralraro.kafka.outcome

import io.ralraro.kafka.RalraroKafkaContractTest
import java.util.stream.Stream
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestFactory

class KafkaContractTestSuite: RalraroKafkaContractTest {
    @TestFactory
    override fun kafkaContractTests(): Stream<DynamicTest> {
        return super.kafkaContractTests()
    }
}
