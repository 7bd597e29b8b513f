/*
 * Writes the report XML with the JDK's DOM and Transformer. 003's results are first mapped to
 * JUnitTestCase and JUnitMessage, the same form 001's results are mapped to, so both go through
 * one writer. The output has a testsuites root holding a single testsuite that carries the totals,
 * the report title and the logo.
 */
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

// One test case and its messages, as the JUnit XML holds them (003's and 001's results both map to these)
class JUnitTestCase(val name: String, val specName: String, val elapsed: Long, val failure: String?, val messages: List<JUnitMessage>)
/**
 * Fields are written unchanged into attributes and text, with the serializer escaping any markup.
 */
class JUnitMessage(val topic: String, val error: String, val skipped: Boolean, val json: String)

/**
 * A failed result gets its trimmed summary as failure text and a successful one gets none.
 * Messages are the request, when present, followed by the replies.
 */
fun toJUnitXml(ralraroTestResults: List<ContractTestResult>, specificationName: String, metadata: ReportMetadata): String =
    toJUnitXml(ralraroTestResults.map { result ->
        JUnitTestCase(
            result.testBreakdown.exampleName, result.specificationName, result.duration.elapsed,
            result.summarize().trim().takeUnless { result.isSuccess },
            (listOfNotNull(result.testBreakdown.request) + result.testBreakdown.replies.orEmpty()).map { it.toJUnitMessage() }
        )
    }, specificationName, metadata.title, metadata.brandLogoImagePath, metadata.brandLogoAltText)

private fun MessageBreakdown.toJUnitMessage() = JUnitMessage(topic, errorMessage, isSkipped, toJson())

// The JUnit XML that the HTML reports read: one testcase per result, one property per message (topic, error, JSON)
fun toJUnitXml(testCases: List<JUnitTestCase>, specificationName: String, title: String, brandLogoImagePath: String, brandLogoAltText: String): String {
    val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
    val testSuites = document.createElement("testsuites")
    document.appendChild(testSuites)

    val testSuite = document.createElement("testsuite").apply {
        setAttribute("name", specificationName)
        // With no results the suite is still written, with tests="0".
        setAttribute("tests", testCases.size.toString())
        // A case counts as failed exactly when it has failure text. errors and skipped are always
        // 0, even when messages are skipped.
        setAttribute("failures", testCases.count { it.failure != null }.toString())
        setAttribute("errors", "0")
        setAttribute("skipped", "0")
        // Suite time is the sum of the cases' elapsed values, formatted through Duration.
        setAttribute("time", Duration(testCases.sumOf { it.elapsed }).formatSeconds())
        setAttribute("reportTitle", title)
        setAttribute("brandLogoImagePath", brandLogoImagePath)
        setAttribute("brandLogoAltText", brandLogoAltText)
        setAttribute("spec", specificationName)
    }
    testSuites.appendChild(testSuite)

    testCases.forEach { case ->
        val testCase = document.createElement("testcase").apply {
            setAttribute("name", case.name)
            setAttribute("specName", case.specName)
            setAttribute("time", Duration(case.elapsed).formatSeconds())
        }

        // Only failing cases get a failure element. Its message attribute is fixed, and the text
        // holds the detail.
        case.failure?.let { failure ->
            testCase.appendChild(document.createElement("failure").apply {
                setAttribute("message", "Contract test failed")
                textContent = failure
            })
        }

        // Every case gets a properties element, which is empty when the case has no messages.
        val properties = document.createElement("properties")
        case.messages.forEach { message ->
            properties.appendChild(document.createElement("property").apply {
                setAttribute("name", message.topic)
                setAttribute("value", message.error)
                setAttribute("skipped", message.skipped.toString())
                textContent = message.json
            })
        }
        testCase.appendChild(properties)

        testSuite.appendChild(testCase)
    }

    val writer = StringWriter()
    // INDENT adds line breaks. The default transformer also writes an XML declaration.
    TransformerFactory.newInstance().newTransformer().apply {
        setOutputProperty(OutputKeys.INDENT, "yes")
    }.transform(DOMSource(document), StreamResult(writer))
    return writer.toString()
}
