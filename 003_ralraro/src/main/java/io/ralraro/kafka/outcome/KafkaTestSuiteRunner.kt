/*
 * Runs the Kafka contract test suite through the JUnit Platform launcher, passing its settings to
 * the tests as JVM system properties. runSuite sets those properties, turns the parameter lists
 * into JSON rows, then discovers and executes KafkaContractTestSuite while ReportListener collects
 * the results and writes the report. If anything throws, the error is logged and the report file
 * may be deleted before the report is generated again.
 */
package io.ralraro.kafka.outcome

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.log.logger
import io.ralraro.kafka.EXAMPLES_DIR
import io.ralraro.kafka.KAFKA_HOST
import io.ralraro.kafka.KAFKA_PORT
import io.ralraro.kafka.RalraroKafkaContractTest
import io.ralraro.kafka.junit.report.metadata.ReportMetadata
import org.junit.platform.engine.discovery.DiscoverySelectors
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder
import org.junit.platform.launcher.core.LauncherFactory

class KafkaTestSuiteRunner(
    private val kafkaHost: String,
    private val kafkaPort: Int,
    private val threadCount: Int,
    private val parameters: Map<String, List<String>> = emptyMap(),
    private val extraProperties: Map<String, String>,
    private val contractPath: String,
    private val examplesDir: String,
    private val workflowFilePath: String,
    private val reportDirectory: String,
    private val cleanUpReports: Boolean,
    private val reportSettings: ReportMetadata = ReportMetadata()
) {
    private val reportFileName = "TEST-junit-jupiter.xml"
    private val reportPath = "$reportDirectory/$reportFileName"

    private val reportListener = ReportListener()

    fun runSuite() {
            try {
                logger.log("Starting Test Suite Execution..")
                println()
                try {
                    System.setProperty(KAFKA_HOST, kafkaHost)
                    System.setProperty(KAFKA_PORT, kafkaPort.toString())
                    System.setProperty(EXAMPLES_DIR, examplesDir)
                    // A blank contract path leaves any existing contractPaths property unchanged.
                    if (contractPath.isNotBlank()) System.setProperty("contractPaths", contractPath)
                    RalraroKafkaContractTest.setReportMetadata(reportSettings)
                    
                    // JSON-encode the parameter rows into a system property
                    val mapper = ObjectMapper()
                    // A "suffix" key is renamed to "prefix"; if both keys exist, mapKeys keeps the
                    // value of whichever entry comes later. For example, {suffix=[a,b], x=[1]}
                    // becomes the rows [{prefix=a,x=1},{prefix=b}].
                    val normalizedParameters = parameters.mapKeys { (k, _) -> if (k == "suffix") "prefix" else k }
                    val paramsJson = mapper.writeValueAsString(toRows(normalizedParameters))
                    System.setProperty(prefixParametersKey, paramsJson)
                    
                    // Set workflow file path if provided
                    if (workflowFilePath.isNotBlank()) {
                        System.setProperty(workflowFilePathKey, workflowFilePath.trim())
                    }
                    
                    val launcher = LauncherFactory.create()

                    val request =
                        LauncherDiscoveryRequestBuilder.request().selectors(
                            DiscoverySelectors.selectClass(KafkaContractTestSuite::class.java)
                        ).build()

                    launcher.discover(request)

                    // The listener is registered before execute, so it receives the events of the
                    // whole run.
                    launcher.registerTestExecutionListeners(reportListener)
                    launcher.execute(request)
                } finally {
                    // This runs whether or not execution throws, so a report is written even for a
                    // failed run.
                    reportListener.generateReport()
                }
            } catch (e: Throwable) {
                logger.log(e)
                // When cleanUpReports is set, the file at reportPath is deleted, and the report is
                // then generated again.
                cleanUp()
                reportListener.generateReport()
            }
    }

    private fun cleanUp() {
        if (cleanUpReports) {
            logger.log("Cleaning up...")
            deleteFileIfExists(reportPath)
        }
    }
}
