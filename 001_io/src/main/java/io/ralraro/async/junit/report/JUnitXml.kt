package io.ralraro.async.junit.report

import io.ralraro.async.models.ContractTestResult
import io.ralraro.async.models.MessageBreakdown
import io.ralraro.kafka.test.reports.models.ReportMetadata
import java.io.StringWriter
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document
import org.w3c.dom.Element

// Writes the JUnit XML that HtmlReport reads: testsuite attributes, one testcase (with specName) per result,
// a failure for each unsuccessful result, and one property per message (name = topic, value = error).
fun toJUnitXml(testResults: List<ContractTestResult>, specificationName: String, metadata: ReportMetadata): String {
    val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()

    val testSuite = document.createElement("testsuite").apply {
        setAttribute("name", specificationName)
        setAttribute("spec", specificationName)
        setAttribute("tests", "${testResults.size}")
        setAttribute("failures", "${testResults.count { !it.isSuccess }}")
        setAttribute("errors", "0")
        setAttribute("skipped", "0")
        setAttribute("time", seconds(testResults.sumOf { it.duration.elapsed }))
        setAttribute("reportTitle", metadata.title)
        setAttribute("brandLogoImagePath", metadata.brandLogoImagePath)
        setAttribute("brandLogoAltText", metadata.brandLogoAltText)
    }
    document.appendChild(testSuite)

    testResults.forEach { result ->
        val testCase = document.createElement("testcase").apply {
            setAttribute("name", result.testBreakdown.exampleName)
            setAttribute("specName", result.specificationName)
            setAttribute("time", seconds(result.duration.elapsed))
        }

        if (!result.isSuccess) {
            testCase.appendChild(document.createElement("failure").apply {
                setAttribute("message", "Contract test failed")
                textContent = result.consolidatedResultError()
            })
        }

        val messages = listOfNotNull(result.testBreakdown.request) + result.testBreakdown.replies.orEmpty()
        val properties = document.createElement("properties")
        messages.forEach { properties.appendChild(messageProperty(document, it)) }
        testCase.appendChild(properties)

        testSuite.appendChild(testCase)
    }

    return StringWriter().also { writer ->
        TransformerFactory.newInstance().newTransformer().apply {
            setOutputProperty(OutputKeys.INDENT, "yes")
        }.transform(DOMSource(document), StreamResult(writer))
    }.toString()
}

private fun messageProperty(document: Document, message: MessageBreakdown): Element {
    return document.createElement("property").apply {
        setAttribute("name", message.topic)
        setAttribute("value", message.errorMessage)
        setAttribute("skipped", "${message.isSkipped}")
        textContent = message.messageJsonWithPayloadAndHeaders()
    }
}

private fun seconds(milliseconds: Long): String = "%.3f".format(java.util.Locale.ROOT, milliseconds / 1000.0)
