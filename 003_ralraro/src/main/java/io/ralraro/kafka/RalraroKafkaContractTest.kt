/*
 * Runs Kafka contract tests as JUnit dynamic tests and writes JUnit XML and HTML reports from the
 * results. A test class implementing the interface gets a test factory that reads contract paths,
 * picks a topic handler and feeds it the registered expectations. It then turns each generated
 * scenario into one dynamic test that runs, verifies and records it. The companion holds shared
 * static state: expectations, report metadata, results and spec names. Set expectations and
 * metadata before the factory runs, and generate reports after the tests have added their results.
 */
package io.ralraro.kafka

import io.ralraro.core.configFileName
import io.ralraro.core.utilities.ContractSource
import io.ralraro.core.utilities.ContractSourceEntry
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.core.utilities.exitWithMessage
import io.ralraro.kafka.test.reports.models.ReportMetadata as MetaData
import io.ralraro.kafka.overlay.EnvironmentConfig
import io.ralraro.kafka.async.scenarios.quoting.KafkaTestClient
import io.ralraro.kafka.example.ContractTestResult
import io.ralraro.kafka.example.Expectation as ExampleExpectation
import io.ralraro.kafka.messagecount.KafkaSession
import io.ralraro.kafka.messagecount.TopicHandler
import io.ralraro.kafka.overlay.logTest
import io.ralraro.kafka.overlay.logTestFinished
import io.ralraro.kafka.overlay.logTestStart
import io.ralraro.kafka.junit.report.metadata.ReportMetadata
import io.ralraro.kafka.report.html.HtmlReportWriter
import io.ralraro.kafka.internal.core.report.toJUnitXml
import io.ralraro.license.core.LicenseData
import io.ralraro.license.core.LicensedProduct

import java.io.File
import java.util.stream.Stream

import kotlin.streams.asStream

import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.DynamicTest.dynamicTest
import org.junit.jupiter.api.TestFactory
import org.junit.jupiter.api.extension.ExtendWith
import io.ralraro.async.utils.isAsyncApi3Spec

@ExtendWith(AfterRalraroKafkaContractTestExecutionCallback::class)
interface RalraroKafkaContractTest {
    companion object {
        /**
         * Only appended to, never cleared, so repeated setExpectations calls pile up.
         */
        private val expectations = mutableListOf<ExampleExpectation>()
        private var reportMetadata = ReportMetadata()

        val testResults: MutableList<ContractTestResult> = mutableListOf()
        val specificationPaths = mutableListOf<String>()
        const val DELETE_TOPICS_AFTER_TEST_EXECUTION = "DELETE_TOPICS_AFTER_TEST_EXECUTION"

        fun setReportMetadata(metadata: ReportMetadata) {
            reportMetadata = metadata
        }

        /**
         * Copies the four fields into the JUnit report metadata type that toJUnitXml takes.
         */
        fun setReportMetadata(metadata: MetaData) {
            reportMetadata = with(metadata) {
                    ReportMetadata(
                        title = title,
                        brandLogoImagePath = brandLogoImagePath,
                        brandLogoAltText = brandLogoAltText,
                        fileName = fileName
                    )
                }
        }

        /**
         * Reports every result collected so far under build/reports, with spec names joined by
         * commas. The HTML writer then reads the XML path just written, so the XML must be saved
         * first. mkdirs creates the directory if it is missing.
         */
        fun generateReportArtifacts() {
            val fileName = "TEST-junit-jupiter.xml"
            val reportDir = "build/reports"
            val reportPath = "${reportDir}/${fileName}"

            logTest("Generating JUnitXml report...")
            val report = toJUnitXml(
                ralraroTestResults = testResults,
                specificationName = specificationPaths.joinToString(", "),
                metadata = reportMetadata
            )

            logTest("Saving JUnitXml report at ${reportPath}...")
            File(reportPath).apply {
                parentFile.mkdirs()
            }.writeText(report)

            logTest("Generating HTML Report...")
            HtmlReportWriter(reportPath, reportDir).writeReport("index")
        }

        fun setExpectations(newExpectations: List<ExampleExpectation>) {
            expectations.addAll(newExpectations)
        }
    }

    @TestFactory
    fun kafkaContractTests(): Stream<DynamicTest> {
        val contractPaths = loadContractPaths()
        specificationPaths.addAll(contractPaths.map { File(it).name } )
        val isAsyncApi3Run = contractPaths.any { isAsyncApi3Spec(it) }
        // One AsyncAPI 3 path is enough to handle every path with KafkaTestClient, including the
        // other specs.
        val handler : TopicHandler = if (isAsyncApi3Run) {
            KafkaTestClient.create(contractPaths)
        } else {
            KafkaSession.create(contractPaths)
        }

        // Passes a copy, so later setExpectations calls do not reach this handler.
        handler.addExpectations(expectations.toList())

        val scenarios = handler.generateContractTests()

        // Only the exact string "true" turns on topic deletion.
        val deleteTopics = System.getProperty(DELETE_TOPICS_AFTER_TEST_EXECUTION) == "true"
        val tests =  scenarios.map { scenario ->
            val testName = scenario.describe()
            dynamicTest(testName) {
                // The license is checked inside each test; on failure the process exits with the
                // exception message, or an empty message if there is none.
                try {
                    LicenseData.setup(EnvironmentConfig.license()).utilize(LicensedProduct.KAFKA)
                } catch (e: Exception) {
                    exitWithMessage(e.message ?: "")
                }

                logTestStart(scenario.describe())

                // One handler serves every scenario, so it is reset before each run and stopped
                // afterwards to get that scenario's verification.
                handler.reset()
                val result = scenario.execute(handler)

                val verification = handler.stop(deleteTopics)

                Thread.sleep(200)

                // Both parts must pass: a scenario that succeeds but whose verification reports an
                // error still fails.
                val success = result.isSuccess && verification.success
                val errors = result.summarize()

                val additionalErrors = verification.errors.joinToString(System.lineSeparator())
                // Verification errors come first, then the scenario summary, joined with no
                // separator.
                val failMessage = buildString {
                    if (additionalErrors.trim().isNotBlank()) {
                        append(additionalErrors)
                    }
                    if (errors.trim().isNotBlank()) {
                        append(errors)
                    }
                }

                logTest("Result: ${if (success) "PASSED" else "FAILED"}")
                // Recorded before the assertion, so failed tests also reach the reports, carrying
                // the verification errors.
                testResults.add(result.withErrorDetail(additionalErrors))

                assertThat(success).withFailMessage(failMessage).isTrue

                // Reached only when the assertion passes, because a failed assertion throws first.
                logTestFinished()
            }
        }
        return tests.asStream()
    }

    /**
     * The contractPaths property wins: "a.yaml, b.json" becomes ["a.yaml", "b.json"], with no
     * extension filter. Otherwise paths come from the config file's sources.
     */
    private fun loadContractPaths(): List<String> {
        val contractPathsProperty = System.getProperty("contractPaths")

        if (contractPathsProperty != null) {
            return contractPathsProperty.split(",").map { it.trim() }
        }

        return contractFilePathsFrom(
            configFileName,
            ".ralraro",
            ::filterSpecEntries
        ).map { it.path }
    }

    /**
     * Suffix check only, so "api.yml" is dropped while "api.yaml" and "api.json" are kept.
     */
    private fun filterSpecEntries(contractSource: ContractSource): List<ContractSourceEntry> {
        return contractSource.testContracts.filter {
            it.path.endsWith("yaml") || it.path.endsWith("json")
        }
    }
}
