package io.ralraro.kafka.internal.core.report

import io.ralraro.kafka.example.ContractTestResult
import io.ralraro.kafka.example.Duration
import io.ralraro.kafka.example.MessageBreakdown
import io.ralraro.kafka.junit.report.metadata.ReportMetadata
import java.io.StringWriter
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document
import org.w3c.dom.Element

// The JUnit XML that HtmlReportWriter reads: one testcase per result, one property per message (topic, error, JSON)
fun toJUnitXml(ralraroTestResults: List<ContractTestResult>, specificationName: String, metadata: ReportMetadata): String {
    val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
    val testSuites = document.createElement("testsuites")
    document.appendChild(testSuites)

    val failures = ralraroTestResults.count { !it.isSuccess }
    val totalTime = ralraroTestResults.sumOf { it.duration.elapsed }
    val testSuite = document.createElement("testsuite").apply {
        setAttribute("name", specificationName)
        setAttribute("tests", ralraroTestResults.size.toString())
        setAttribute("failures", failures.toString())
        setAttribute("errors", "0")
        setAttribute("skipped", "0")
        setAttribute("time", Duration(totalTime).formatSeconds())
        setAttribute("reportTitle", metadata.title)
        setAttribute("brandLogoImagePath", metadata.brandLogoImagePath)
        setAttribute("brandLogoAltText", metadata.brandLogoAltText)
        setAttribute("spec", specificationName)
    }
    testSuites.appendChild(testSuite)

    ralraroTestResults.forEach { result ->
        val testCase = document.createElement("testcase").apply {
            setAttribute("name", result.testBreakdown.exampleName)
            setAttribute("specName", result.specificationName)
            setAttribute("time", result.duration.formatSeconds())
        }

        if (!result.isSuccess) {
            testCase.appendChild(document.createElement("failure").apply {
                setAttribute("message", "Contract test failed")
                textContent = result.summarize().trim()
            })
        }

        val messages = listOfNotNull(result.testBreakdown.request) + result.testBreakdown.replies.orEmpty()
        val properties = document.createElement("properties")
        messages.forEach { message -> properties.appendChild(messageProperty(document, message)) }
        testCase.appendChild(properties)

        testSuite.appendChild(testCase)
    }

    val writer = StringWriter()
    TransformerFactory.newInstance().newTransformer().apply {
        setOutputProperty(OutputKeys.INDENT, "yes")
    }.transform(DOMSource(document), StreamResult(writer))
    return writer.toString()
}

private fun messageProperty(document: Document, message: MessageBreakdown): Element =
    document.createElement("property").apply {
        setAttribute("name", message.topic)
        setAttribute("value", message.errorMessage)
        setAttribute("skipped", message.isSkipped.toString())
        textContent = message.toJson()
    }
