/*
 * Turns a JUnit XML report into a JSON summary file. convert builds the output path and hands both
 * files to convertFile, which parses the XML with external entity and DTD loading turned off. It
 * then walks every testcase element, classifying each one and adding to the counters and total
 * time, and writes an object holding a Summary and a TestCases array.
 */
package io.ralraro.kafka.junit.report2

import java.io.File
import java.io.FileWriter
import javax.xml.parsers.DocumentBuilderFactory
import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Element

class JUnitXmlConverter(private val xmlFile: String, private val outputDirectory: String) {

    /**
     * The output is outputDirectory/name.json, and an existing file there is overwritten;
     * FileWriter does not create a missing directory.
     */
    fun convert(name: String) {
        val jsonPath = "$outputDirectory/$name.json"
        convertFile(File(xmlFile), File(jsonPath))
    }

    private fun convertFile(xmlFile: File, outputFile: File) {
        val documentBuilderFactory = DocumentBuilderFactory.newInstance()
        // Do not resolve external entities or DTDs from the report file
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        documentBuilderFactory.isXIncludeAware = false
        documentBuilderFactory.isExpandEntityReferences = false
        val documentBuilder = documentBuilderFactory.newDocumentBuilder()
        val document = documentBuilder.parse(xmlFile)
        document.documentElement.normalize()

        val rootJson = JSONObject()
        val summaryJson = JSONObject()
        val testCasesArray = JSONArray()

        var errorCount = 0
        var failureCount = 0
        var skippedCount = 0
        var successCount = 0
        var totalTime = 0.0

        // getElementsByTagName searches the whole tree, so testcase elements under any testsuite,
        // at any depth, are all included.
        val testCaseNodes = document.getElementsByTagName("testcase")
        val totalTests = testCaseNodes.length

        for (i in 0 until totalTests) {
            val node = testCaseNodes.item(i) as Element
            val testCaseJson = JSONObject()

            testCaseJson.put("Name", node.getAttribute("name"))
            // A missing or non-numeric time attribute counts as 0.0 rather than failing the
            // conversion.
            val time = node.getAttribute("time").toDoubleOrNull() ?: 0.0
            totalTime += time
            testCaseJson.put("Time", time)

            val failureNodes = node.getElementsByTagName("failure")
            val errorNodes = node.getElementsByTagName("error")
            val skippedNodes = node.getElementsByTagName("skipped")

            // The branch order sets precedence: a testcase holding both failure and error children
            // counts only as Failure, so each testcase adds to exactly one counter.
            when {
                failureNodes.length > 0 -> {
                    val failureNode = failureNodes.item(0)
                    testCaseJson.put("Status", "Failure")
                    // Exclude the stack trace from the Reason field and remove the adjacent string
                    val reason = failureNode.textContent.trim()
                        .substringBefore("at org.junit.jupiter.api.AssertionFailureBuilder")
                        .replace("org.opentest4j.AssertionFailedError: ", "") // Remove the adjacent string
                        .replace(Regex("==> expected: <.*> but was: <.*>"), "").trim()
                    // For example, "org.opentest4j.AssertionFailedError: bad total ==> expected:
                    // <3> but was: <4>" followed by a tab and an AssertionFailureBuilder frame
                    // reduces to "bad total". If that frame is absent, the whole stack trace stays
                    // in the Reason.
                    testCaseJson.put("Reason", reason)
                    failureCount++
                }
                errorNodes.length > 0 -> {
                    val errorNode = errorNodes.item(0)
                    testCaseJson.put("Status", "Error")
                    // Exclude the stack trace from the Reason field and remove the adjacent string
                    val reason = errorNode.textContent.trim()
                        .substringBefore("at org.junit.jupiter.api.AssertionFailureBuilder")
                        .replace("org.opentest4j.AssertionFailedError: ", "")
                        .replace(Regex("==> expected: <.*> but was: <.*>"), "").trim()
                    // Errors get the same cleanup as failures; for most exceptions the marker
                    // frame won't appear, so the full trace is kept.
                    testCaseJson.put("Reason", reason)
                    errorCount++
                }
                // Skipped testcases get no Reason key.
                skippedNodes.length > 0 -> {
                    testCaseJson.put("Status", "Skipped")
                    skippedCount++
                }
                else -> {
                    testCaseJson.put("Status", "Success")
                    successCount++
                }
            }

            testCasesArray.put(testCaseJson)
        }

        // SuccessRate is a percentage, so 3 successes out of 4 gives 75.0. An empty report gives
        // 0.0 instead of dividing by zero.
        val successRate = if (totalTests > 0) (successCount.toDouble() / totalTests.toDouble()) * 100 else 0.0

        summaryJson.put("Tests", totalTests)
        summaryJson.put("Errors", errorCount)
        summaryJson.put("Failures", failureCount)
        summaryJson.put("Skipped", skippedCount)
        summaryJson.put("SuccessRate", successRate)
        // Time is the sum of the per-testcase times, not any suite-level time attribute.
        summaryJson.put("Time", totalTime)

        rootJson.put("Summary", summaryJson)
        rootJson.put("TestCases", testCasesArray)

        FileWriter(outputFile).use { fileWriter ->
            fileWriter.write(rootJson.toString(4))
        }
    }
}
