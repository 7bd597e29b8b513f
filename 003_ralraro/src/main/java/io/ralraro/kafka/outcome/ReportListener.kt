/*
 * Registers no event callbacks. generateReport has the report artifacts written when called.
 */
package io.ralraro.kafka.outcome

import io.ralraro.kafka.RalraroKafkaContractTest
import org.junit.platform.launcher.TestExecutionListener

class ReportListener : TestExecutionListener {
    fun generateReport() {
        RalraroKafkaContractTest.generateReportArtifacts()
    }
}
