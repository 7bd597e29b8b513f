/*
 * Starts a KafkaMockV3 from two specs and runs the JUnit platform launcher on
 * RalraroKafkaContractTestImpl, one specification at a time through contractPaths, then checks the
 * run summary and the report files written under REPORTS_DIR. KAFKA_HOST and KAFKA_PORT tell the
 * contract tests where the broker is; they, contractPaths and the report directory are cleared in
 * finally before the mock stops. The second test renders an HTML report from a saved JUnit XML
 * file and checks escaping and how an errored test is shown.
 */
package io.ralraro.kafka.test

import io.ralraro.async.junit.RalraroKafkaContractTest
import io.ralraro.async.junit.report.HtmlReport
import io.ralraro.async.v3.mock.KafkaMockV3
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.junit.platform.engine.discovery.DiscoverySelectors
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder
import org.junit.platform.launcher.core.LauncherFactory
import org.junit.platform.launcher.listeners.SummaryGeneratingListener
import org.junit.platform.launcher.listeners.TestExecutionSummary

// KafkaMockV3 is the application under test; the run is the one TestCommand starts, minus its exitProcess
class RalraroKafkaContractTestRunTest {
    private val data = "src/test/resources/001-test"

    @Test
    fun `test passes on a good reply, fails on a wrong one and writes the report`(@TempDir workDir: File) {
        val reportsDir = File(workDir, "reports")
        // other tests in this JVM may leave these set
        listOf("EXAMPLES_DIR", "OVERLAY_FILE", "PREFIX_PARAMETERS", "WORKFLOW_FILEPATH").forEach(System::clearProperty)
        // Kafka logs go under the temp dir, so they are removed with it.
        val mock = KafkaMockV3.fromAsyncAPIFiles(listOf("$data/orders.yaml", "src/test/resources/001-async/orders-v3.yaml"), kafkaLogDir = File(workDir, "kafka-logs").path)
        // Waiting for all topics keeps the first run from publishing before its topics exist; the
        // tests reach Kafka on 9092 through KAFKA_PORT.
        mock.start(29092)
        mock.waitForAllTopicsToBeCreated()
        try {
            System.setProperty("KAFKA_HOST", "localhost")
            System.setProperty("KAFKA_PORT", "9092")
            System.setProperty(RalraroKafkaContractTest.REPORTS_DIR, reportsDir.path)

            // runContractTests sets contractPaths itself, so each run sees only the spec it is
            // given.
            val good = runContractTests("$data/orders.yaml")
            assertEquals(1, good.testsSucceededCount)
            assertEquals(0, good.testsFailedCount)
            // The HTML report and its asset files land in REPORTS_DIR; PLACE_ORDER is a scenario
            // name from the good spec.
            assertTrue(File(reportsDir, "ralraro-report.html").readText().contains("PLACE_ORDER"))
            assertTrue(File(reportsDir, "assets/report/img/clock.svg").exists())

            // the mock replies ACCEPTED, this contract expects REJECTED
            val wrong = runContractTests("$data/orders-expecting-rejected.yaml")
            // The JUnit XML in the same directory must record the failure.
            assertEquals(1, wrong.testsFailedCount)
            assertTrue(File(reportsDir, "TEST-junit-jupiter.xml").readText().contains("<failure"))

            // a 2.x spec is tested as one, even where its own version is 3.0.0
            val v2 = File(workDir, "orders-v2.yaml").apply {
                // Only the version line is raised; one passing test shows the file is still tested
                // as 2.x.
                writeText(File("src/test/resources/001-async/orders-v2.yaml").readText().replace("  version: 1.0.0", "  version: 3.0.0"))
            }
            assertEquals(1, runContractTests(v2.path).testsSucceededCount)
        } finally {
            listOf("contractPaths", "KAFKA_HOST", "KAFKA_PORT", RalraroKafkaContractTest.REPORTS_DIR).forEach(System::clearProperty)
            // verify=false stops without checking expectations.
            mock.stop(verify = false)
        }
    }

    @Test
    fun `the report shows markup in a reply as text and an errored test as failed, with its reason`(@TempDir workDir: File) {
        // print("report") writes report.html into workDir from an XML holding an errored test
        // whose reply contains markup.
        HtmlReport("src/test/resources/reports/errored-test-markup-reply.xml", workDir.path).print("report")

        val html = File(workDir, "report.html").readText()
        // The reply's tags must appear escaped, never as live markup.
        assertTrue(html.contains("&lt;b&gt;ACCEPTED&lt;/b&gt;"))
        assertFalse(html.contains("<b>ACCEPTED</b>"))
        assertTrue(html.contains("No reply on order-accepted"))
        // An errored test counts as failed: 0% success rate and the reject-bg block, plus its
        // reason text.
        assertTrue(html.contains("Success Rate</span> 0%"))
        assertTrue(html.contains("<div class=\"reject-bg\">"))
    }

    private fun runContractTests(specificationPath: String): TestExecutionSummary {
        System.setProperty("contractPaths", specificationPath)
        val listener = SummaryGeneratingListener()
        // Selecting the class runs its dynamic tests; the listener's summary holds the succeeded
        // and failed counts.
        val request = LauncherDiscoveryRequestBuilder.request()
            .selectors(DiscoverySelectors.selectClass(RalraroKafkaContractTestImpl::class.java))
            .build()
        LauncherFactory.create().execute(request, listener)
        return listener.summary
    }
}
