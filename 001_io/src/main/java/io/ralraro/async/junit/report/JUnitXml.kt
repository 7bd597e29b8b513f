/*
 * Converts 001's contract-test results into the writer's JUnitTestCase form, one case per result,
 * then has that writer build the XML with the metadata's title and logo.
 */
package io.ralraro.async.junit.report

import io.ralraro.async.models.ContractTestResult
import io.ralraro.kafka.internal.core.report.JUnitMessage
import io.ralraro.kafka.internal.core.report.JUnitTestCase
import io.ralraro.kafka.test.reports.models.ReportMetadata
import io.ralraro.kafka.internal.core.report.toJUnitXml as junitXml

// The JUnit XML that HtmlReport reads, written by 003's writer from 001's results
fun toJUnitXml(testResults: List<ContractTestResult>, specificationName: String, metadata: ReportMetadata): String =
    junitXml(testResults.map { result ->
        JUnitTestCase(
            result.testBreakdown.exampleName, result.specificationName, result.duration.elapsed,
            result.consolidatedResultError().takeUnless { result.isSuccess },
            (listOfNotNull(result.testBreakdown.request) + result.testBreakdown.replies.orEmpty()).map {
                // The request comes first when present, then the replies. A successful result gets
                // null failure text.
                JUnitMessage(it.topic, it.errorMessage, it.isSkipped, it.messageJsonWithPayloadAndHeaders())
            }
        )
    }, specificationName, metadata.title, metadata.brandLogoImagePath, metadata.brandLogoAltText)
