/*
 * JUnit 5 hook that, once each test method has run, tells RalraroKafkaContractTest to generate its
 * report artifacts, ignoring the context.
 */
package io.ralraro.kafka

import org.junit.jupiter.api.extension.AfterTestExecutionCallback
import org.junit.jupiter.api.extension.ExtensionContext

class AfterRalraroKafkaContractTestExecutionCallback : AfterTestExecutionCallback {
    override fun afterTestExecution(context: ExtensionContext?) {
        RalraroKafkaContractTest.generateReportArtifacts()
    }
}
