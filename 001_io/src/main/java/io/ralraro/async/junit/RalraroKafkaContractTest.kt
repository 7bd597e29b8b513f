/*
 * Runs the contract specs as JUnit 5 dynamic tests, then writes a JUnit XML report and an HTML
 * report. contractTests reads the spec paths, picks an executor and starts it. It turns each
 * generated contract test into a DynamicTest that adds its result to testResults. When JUnit
 * closes the returned stream, the executor stops and generateReportArtifacts writes both reports
 * from that list. testResults and the report metadata sit in the companion object, so every
 * implementer in the JVM shares one copy.
 */
package io.ralraro.async.junit

import io.ralraro.async.executor.AsyncTestExecutor
import io.ralraro.async.executor.RequestReplyAsyncTestExecutor
import io.ralraro.async.junit.report.HtmlReport
import io.ralraro.async.junit.report.toJUnitXml
import io.ralraro.async.models.ContractTestResult
import io.ralraro.async.utils.consoleLogWithTestTag
import io.ralraro.async.v3.executor.RequestReplyAsyncTestExecutorV3
import io.ralraro.core.configFileName
import io.ralraro.core.utilities.ContractSource
import io.ralraro.core.utilities.ContractSourceEntry
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.kafka.test.reports.models.ReportMetadata
import java.io.File
import java.util.stream.Stream
import kotlin.streams.asStream
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.DynamicTest.dynamicTest
import org.junit.jupiter.api.TestFactory
import io.ralraro.async.utils.isAsyncApi3Spec

interface RalraroKafkaContractTest {
    companion object {
        /**
         * Goes into both reports; setReportMetadata has to run before the stream closes for the
         * new value to be used.
         */
        private var reportMetadata = ReportMetadata()

        /**
         * Cleared at the start of each contractTests call and filled as each dynamic test runs, so
         * the reports cover only the latest run.
         */
        val testResults: MutableList<ContractTestResult> = mutableListOf()
        const val REPORTS_DIR = "REPORTS_DIR"

        fun setReportMetadata(metadata: ReportMetadata) {
            reportMetadata = metadata
        }

        fun generateReportArtifacts(specificationNames: List<String>) {
            // With -DREPORTS_DIR=out the XML lands at out/TEST-junit-jupiter.xml; without the
            // property it goes under build/reports.
            val reportsDir = System.getProperty(REPORTS_DIR) ?: "build/reports"
            val reportPath = "$reportsDir/TEST-junit-jupiter.xml"

            consoleLogWithTestTag("Saving JUnitXml report at $reportPath...")
            File(reportPath).apply {
                // Creates the folder first, since writeText fails when the parent directory is
                // missing.
                parentFile.mkdirs()
            }.writeText(toJUnitXml(testResults, specificationNames.joinToString(", "), reportMetadata))

            // The HTML report is built from the XML file written just above, so it must come after
            // that write.
            HtmlReport(reportPath, reportsDir).print(reportMetadata.fileName)
        }
    }

    @TestFactory
    fun contractTests(): Stream<DynamicTest> {
        val contractPaths = loadContractPaths()
        val testExecutor: AsyncTestExecutor =
            if (contractPaths.all { isAsyncApi3Spec(it) })
                RequestReplyAsyncTestExecutorV3.fromAsyncAPIFiles(contractPaths)
            else
                RequestReplyAsyncTestExecutor.fromAsyncAPIFiles(contractPaths)

        // Clears the results of an earlier run before any dynamic test adds to them.
        testResults.clear()
        testExecutor.start()

        // The sequence map is lazy, so each contract test runs only when JUnit executes its
        // DynamicTest, which happens after start().
        val tests = testExecutor.generateContractTests().map { contractTest ->
            dynamicTest(contractTest.testName) {
                val result = contractTest.execute(testExecutor)
                // The result is stored before the assertion, so failed tests reach the reports
                // too.
                testResults.add(result)
                assertTrue(result.isSuccess, result.consolidatedResultError())
            }
        }

        // JUnit closes the stream once every dynamic test has run
        return tests.asStream().onClose {
            testExecutor.stop(false)
            // Specs are named in the report by file name only, e.g. /specs/orders.yaml gives
            // orders.yaml.
            generateReportArtifacts(contractPaths.map { File(it).name })
        }
    }

    private fun loadContractPaths(): List<String> {
        // The comma-separated contractPaths property overrides the config file; entries are
        // trimmed, so "a.yaml, b.yaml" gives a.yaml and b.yaml.
        System.getProperty("contractPaths")?.let { paths ->
            return paths.split(",").map { it.trim() }
        }

        return contractFilePathsFrom(configFileName, ".ralraro", ::testContracts).map { it.path }
    }

    private fun testContracts(contractSource: ContractSource): List<ContractSourceEntry> {
        // Keeps only contracts whose path ends in yaml or json, so a .yml file is left out.
        return contractSource.testContracts.filter { it.path.endsWith("yaml") || it.path.endsWith("json") }
    }
}
