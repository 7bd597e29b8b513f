/*
 * Turns a JUnit-style XML result file into a standalone HTML report in the output directory.
 * writeReport first copies the icon images the page references, then writeHtml parses the XML with
 * the DOM API, sums the suite counters into a summary banner, groups test cases by their specName
 * attribute, and streams markup for each case and its property-derived steps into a UTF-8 file.
 * Header title and branding come from the first testsuite element only. The page carries its own
 * CSS and a small script that expands and collapses each step's details when its heading is
 * clicked.
 */
package io.ralraro.kafka.report.html

import io.ralraro.core.log.logger
import io.ralraro.kafka.junit.report2.MessageDetail
import io.ralraro.kafka.outcome.copyResource
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import io.ralraro.kafka.junit.report2.escapeHtml

/**
 * Holds only the two paths given at construction plus constant markup, so one instance can produce
 * several reports. sourcePath must name a readable XML file, and outputDirectory receives both the
 * copied images and the HTML file.
 */
class HtmlReportWriter(private val sourcePath: String, private val outputDirectory: String) {
    /**
     * Status icons for step headings. Their src paths are relative to the HTML file, so they
     * resolve only if the images sit under assets/report/img beside it.
     */
    private val failIconHtml = """<img style="vertical-align:sub;" src="assets/report/img/x-circle-red.svg"/>"""
    private val skippedIconHtml = """<img style="vertical-align:sub;" src="assets/report/img/slash_circle.svg"/>"""
    private val passIconHtml = """<img style="vertical-align:sub;" src="assets/report/img/green-tick-circle.svg"/>"""

    /**
     * Each Triple is (icon markup, CSS class of the icon span, CSS class of the step's error text)
     * and is destructured in that order when steps are rendered. The pass entry leaves the text
     * class empty because a passing step never gets an error div.
     */
    private val failStatus = Triple(failIconHtml, "icon-fail", "error-message")
    private val skippedStatus = Triple(skippedIconHtml, "icon-skipped", "skipped-message")
    private val passStatus = Triple(passIconHtml, "icon-pass", "")

    fun writeReport(reportName: String) {
        val sourceFile = File(sourcePath)
        // The report name becomes the file name with .html appended, so "contracts" gives
        // outputDirectory/contracts.html. An existing file of that name is overwritten when the
        // stream opens.
        val targetFile = File("$outputDirectory/$reportName.html")

        // Runs before parsing, so the images are copied even when the XML later fails to parse.
        copyAssets()
        writeHtml(sourceFile, targetFile)
        // Backslashes are turned into forward slashes so the logged canonical path also forms a
        // usable file URL on Windows.
        logger.log("Writing HTML report to file://${targetFile.canonicalPath.replace("\\", "/")})")
    }

    private fun copyAssets() {
        val images = listOf(
            "alert-triangle.svg",
            "approve-star.svg",
            "approved.png",
            "clipboard.svg",
            "clock.svg",
            "copyright-symbol.svg",
            "download.svg",
            "expander-arrow-down.svg",
            "green-tick-circle.svg",
            "reject-star.svg",
            "rejected.png",
            "slash_circle.svg",
            "ralraro-logo.png",
            "white-tick.png",
            "white-x.png",
            "x-circle-red.svg"
        )

        // The markup loads images through the relative path assets/report/img/, so every image
        // name used in the page must appear in this list to be copied next to the report.
        images.forEach { filename -> copyResource("assets/report/img/$filename", outputDirectory) }
    }

    /**
     * Builds the whole XML tree in memory and computes the summary values first. It then writes
     * the page in a fixed order: head and header, summary banner, per-spec test sections, footer,
     * script and closing tags. The container, body and html elements opened in the header are
     * closed only at the very end.
     */
    private fun writeHtml(sourceFile: File, targetFile: File) {
        val dbFactory = DocumentBuilderFactory.newInstance()
        // Do not resolve external entities or DTDs from the parsed report
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        dbFactory.isXIncludeAware = false
        dbFactory.isExpandEntityReferences = false
        val dBuilder = dbFactory.newDocumentBuilder()
        // Malformed XML makes parse throw. Nothing here catches it, so the exception reaches the
        // caller before the HTML file is opened and no report file is created.
        val xmlDoc = dBuilder.parse(sourceFile)
        // Merges adjacent text nodes and drops empty ones across the whole tree before any
        // attribute or text is read.
        xmlDoc.documentElement.normalize()

        // Searching from the document finds testsuite elements at any depth, so nested and sibling
        // suites all feed the totals below.
        val testSuiteElements = xmlDoc.getElementsByTagName("testsuite")
        // The source must contain at least one testsuite element. With none, item(0) returns null
        // and the cast throws.
        val firstTestSuite = testSuiteElements.item(0) as Element

        val suiteName = firstTestSuite.getAttribute("name") ?: "Contract Test Results"
        // takeIf discards a blank attribute so the elvis default is used. These header values are
        // read from the first suite only, even when the file holds several.
        val reportTitle = firstTestSuite.getAttribute("reportTitle").takeIf { !it.isNullOrBlank() } ?: "Contract Test Report"
        // No default path is supplied here. The header img tag has an onerror handler that swaps
        // in fallbackLogoSource when its source fails to load.
        val brandLogoImagePath = firstTestSuite.getAttribute("brandLogoImagePath").takeIf { !it.isNullOrBlank() } ?: ""
        val brandLogoAltText = firstTestSuite.getAttribute("brandLogoAltText").takeIf { !it.isNullOrBlank() } ?: "Ralraro"

        val fallbackLogoSource = "assets/report/img/ralraro-logo.png"

        // Running totals over every suite. They are used both for the banner numbers and for
        // choosing pass or reject styling.
        var totalTests = 0
        var totalErrors = 0
        var totalFailures = 0
        var totalSkipped = 0
        var totalTime = 0.0

        // Sum counters across all test suites
        for (i in 0 until testSuiteElements.length) {
            // The cast holds because getElementsByTagName returns only element nodes.
            val testSuite = testSuiteElements.item(i) as Element
            // An absent or non-numeric attribute adds zero instead of throwing; for example,
            // time="abc" contributes 0.0 to totalTime.
            totalTests += testSuite.getAttribute("tests").toIntOrNull() ?: 0
            totalErrors += testSuite.getAttribute("errors").toIntOrNull() ?: 0
            totalFailures += testSuite.getAttribute("failures").toIntOrNull() ?: 0
            totalSkipped += testSuite.getAttribute("skipped").toIntOrNull() ?: 0
            totalTime += testSuite.getAttribute("time").toDoubleOrNull() ?: 0.0
        }

        // Passed tests are the total minus failures, errors and skipped, shown as a truncated
        // integer percentage. For example, 7 tests with 1 failure give 600/7 = 85. Zero tests
        // report 100 rather than dividing by zero.
        val successRate = if (totalTests > 0) ((totalTests - totalFailures - totalErrors - totalSkipped)*100)/totalTests else 100
        // Skipped tests alone are enough to switch the banner to the reject colour and badge.
        val testNotPassed = totalFailures > 0 || totalErrors > 0 || totalSkipped > 0
        // Each colour ends in a semicolon because the CSS template inserts it after
        // background-color without a terminator of its own.
        val testSummaryColor = if (testNotPassed) "#f9e2e4;" else "#d4edda;"
        // This is the badge at the right of the summary banner. The approve-bg and reject-bg
        // classes supply the star backgrounds, and the white tick or cross is positioned over
        // them.
        val statusImage = if (testNotPassed) """<div class="reject-bg">
                        <img src="assets/report/img/white-x.png" class="reject-cross">
                    </div>""" else """<div class="approve-bg">
                        <img src="assets/report/img/white-tick.png" class="approve-tick">
                    </div>"""

        // The file is opened only after every summary value is ready. use closes it even if a
        // write throws, although markup already written stays in the file. The encoding is fixed
        // to UTF-8 regardless of the platform default.
        OutputStreamWriter(FileOutputStream(targetFile), "UTF-8").use { writer ->
            
            // language=HTML
            writer.write(
                """
            <!DOCTYPE html>
            <html>
            <head>
            <title>${suiteName}</title>
            <style>
                body { font-family: "Roboto", Helvetica, 'Segoe UI', Tahoma, Geneva, Verdana, sans-serif; margin: 0; padding: 0; background-color: #f0f0f0; }
                .container { width: 90%; margin: 20px auto; }
                
                .report-header-title {
                    font-family: "Roboto", Helvetica;
                    font-weight: 500;
                    color: #0d2548;
                    font-size: 28px;
                    letter-spacing: 0;
                    line-height: normal;
                    white-space: nowrap;
                    margin-right: 130px;
                }
            
                .report-header {
                  background-color: #fff;
                  display: flex;
                  justify-content: space-between;
                  align-items: center;
                  padding: 10px 20px;
                  box-shadow: 0 2px 4px rgba(0,0,0,0.1);
                }
                
                .spec-file-name {
                    font-family: "Roboto", Helvetica;
                    font-weight: 700;
                    color: #0d2548;
                    font-size: 32px;
                    letter-spacing: -0.64px;
                    line-height: normal;
                }
            
                h1 {
                  font-size: 36px;
                  color: #333;
                }
            
                .header-icons {
                  /* Adjust as needed */
                }
            
                .icon {
                  font-size: 24px;
                  margin-left: 15px;
                  cursor: pointer;
                }
                
                .summary { background-color: #ffffff; padding: 20px; border-radius: 8px; box-shadow: 0 2px 4px rgba(0,0,0,0.1); }
                .summary-table { width: 100%; border-collapse: collapse; }
                .summary-table th, .summary-table td { text-align: left; padding: 8px; }
                .summary-table th { background-color: #4CAF50; color: white; }
                .summary-table td { background-color: #ebf5eb; }
                .summary-table tr:nth-child(even) { background-color: #f2f2f2; }
                
                .test-report-summary {
                    background-color: ${testSummaryColor}
                    padding: 10px;
                    display: flex;
                }

                .test-report-summary h1 {
                    margin: 0;
                    padding: 0;
                    color: #333;
                    margin-top:20px;
                    margin-bottom:20px;
                    margin-left:15px;
                }

                .test-report-results {
                    display: flex;
                    justify-content: flex-start;
                    align-items: left;
                    flex-wrap: wrap;
                    gap: 50px;
                    font-size: 18px;
                    margin-top: 10px;
                    margin-bottom: 20px;
                    gap: 45px;
                    margin-left:15px;
                }
                
                .failed-label {
                     color: #ef4444;
                }
                
                .skipped-label {
                     color: #ca8a04;
                }
                
                .default-label {
                     color: #4b5563;
                }
                
                .success-rate-label {
                     color: #16a34a;
                }
                
                .status-label {
                    margin-left:5px;
                    margin-right:5px;
                    font-weight: 400;
                    font-size: 18px;
                    letter-spacing: 0;
                    line-height: normal;
                    white-space: nowrap;
                }

                .test-failed,
                .test-errors,
                .test-skipped,
                .test-success,
                .test-time,
                .test-total {
                    display: flex;
                    align-items: center;
                }

                .test-failed {
                    color: #721c24;
                }

                .test-success {
                    color: #155724;
                }

                .test-skipped {
                    color: #856404;
                }

                .test-time {
                    color: #0c5460;
                }

                .test-total {
                    color: #383d41;
                }
                
                .approve-reject-status {
                    margin-left:auto;  
                    margin-right:20px;
                }
                
                .test-report-icon {
                    height: 100px;
                    width: auto;
                    margin-left: auto; /* This pushes the icon to the right */
                    margin-right:100px;
                }
                
                .approve-bg {
                    width: 70px;
                    height: 70px;
                    background-image: url(assets/report/img/approve-star.svg);
                    background-size: 100% 100%;
                }
                
                .approve-tick {
                    position: relative;
                    width: 34px;
                    height: 24px;
                    top: 23px;
                    left: 18px;
                }
                
                .reject-bg {
                    width: 70px;
                    height: 70px;
                    background-image: url(assets/report/img/reject-star.svg);
                    background-size: 100% 100%;
                }
                
                .reject-cross {
                    position: relative;
                    width: 34px;
                    height: 24px;
                    top: 23px;
                    left: 18px;
                }
                
                .test-name {
                    font-family: "Roboto", Helvetica;
                    font-weight: 550;
                    color: #0d2548;
                    font-size: 18px;
                    letter-spacing: 0;
                    line-height: normal;
                    white-space: nowrap;
                    display: flex;
                    gap: 20px;
                    margin-top:10px;
                }
                
                .spec-file-name {
                    font-size: x-large;
                    font-weight: normal;
                }
                
                .passed-test-label-wrapper {
                    width: 49px;
                    height: 24px;
                    background-color: #bbf7d0;
                    border-radius: 34px;
                }
                
                .passed-test-label {
                    position: relative;
                    height: 16px;
                    top: 4px;
                    left: 8px;
                    font-family: "Roboto", Helvetica;
                    font-weight: 400;
                    color: #16a34a;
                    font-size: 14px;
                    letter-spacing: 0;
                    line-height: normal;
                    white-space: nowrap;
                }
                
                .failed-test-label-wrapper {
                    width: 40px;
                    height: 24px;
                    background-color: #fee2e2;
                    border-radius: 34px;
                }
                
                .failed-test-label {
                    position: relative;
                    height: 16px;
                    top: 4px;
                    left: 8px;
                    font-family: "Roboto", Helvetica;
                    font-weight: 400;
                    color: #ef4444;
                    font-size: 14px;
                    letter-spacing: 0;
                    line-height: normal;
                    white-space: nowrap;
                }
                
                .skipped-test-label-wrapper {
                    width: 66px;
                    height: 24px;
                    background-color: #fefbd2;
                    border-radius: 34px;
                }
                
                .skipped-test-label {
                    position: relative;
                    height: 16px;
                    top: 4px;
                    left: 8px;
                    font-family: "Roboto", Helvetica;
                    font-weight: 400;
                    color: #ca8a04;
                    font-size: 14px;
                    letter-spacing: 0;
                    line-height: normal;
                    white-space: nowrap;
                }
                
                .test-duration { 
                    width: 49px;
                    font-family: "Roboto", Helvetica;
                    font-weight: 400;
                    color: #4b5563;
                    font-size: 16px;
                    letter-spacing: 0;
                    line-height: normal;
                    white-space: nowrap;
                    margin-left:auto; 
                    margin-right:40px;
                }
                
                .testcase { background-color: #ffffff; margin-top: 10px; padding: 20px; border-radius: 8px; box-shadow: 0 1px 3px rgba(0,0,0,0.1); }
                .testcase h2 { color: #333; margin: 0; }
                .failure { color: #D32F2F; }
                .success { color: #388E3C; font-size: 1.2em; font-weight: bold; }
                .error-message { margin: 10px 0; padding: 10px; background-color: #ffdada; border-left: 3px solid #D32F2F; border-radius: 4px; }
                .skipped-message {
                    margin: 10px 0;
                    padding: 10px;
                    background-color: #fff9c4;
                    border-left: 3px solid #FBC02D;
                    border-radius: 4px;
                }
                .icon-fail { 
                    color: #D32F2F; 
                    margin-right: 5px; 
                    padding: 4px; /* Increased padding for a larger icon */
                    align-items: center;
                    justify-content: center;
                    width: 30px; /* Adjust width as needed */
                    height: 30px; /* Adjust height as needed */
                }
                .icon-pass { 
                    color: #388E3C; 
                    margin-right: 5px; 
                    padding: 4px; /* Increased padding for a larger icon */
                    align-items: center;
                    justify-content: center;
                    width: 30px; /* Adjust width as needed */
                    height: 30px; /* Adjust height as needed */
                }
                .icon-skipped {
                    color: #FBC02D; /* Deep yellow color for the icon */
                    margin-right: 5px;
                    padding: 4px; /* Increased padding for a larger icon */
                    align-items: center;
                    justify-content: center;
                    width: 30px; /* Adjust width as needed */
                    height: 30px; /* Adjust height as needed */
                    font-size: 150%;
                }
                .collapse { display: none; }
                .message-details-block:hover { cursor: pointer; }
                .message-details-title, .step-details-title-text {
                    font-family: "Roboto", Helvetica;
                    font-weight: 400;
                    color: #3577da;
                    font-size: 16px;
                    letter-spacing: 0;
                    line-height: normal;
                    white-space: nowrap;
                 }
                 
                .actual-message { white-space: pre-wrap; white-space: -moz-pre-wrap; white-space: -pre-wrap; white-space: -o-pre-wrap; word-wrap: break-word; }
                
                .precondition-message {
                    cursor: pointer;
                    display:flex;
                    flex-wrap: wrap;
                }
                
                .precondition-message-expander {
                    margin-left:auto;
                }
                
                .footer { 
                    display:flex;
                    margin-top:20px;
                    justify-content: space-between;
                    align-items: center;
                }
                
                .generated-on {
                    display: flex;
                }
                
                .generated-on-text {
                    font-family: "Roboto", Helvetica;
                    font-weight: 400;
                    color: #9da6ab;
                    font-size: 12px;
                    letter-spacing: 0;
                    line-height: normal;
                    white-space: nowrap;
                } 
                
                .generated-on-date {
                    font-family: "Roboto", Helvetica;
                    font-weight: 400;
                    color: #4b5563;
                    font-size: 12px;
                    letter-spacing: 0;
                    line-height: normal;
                    white-space: nowrap;
                    margin-left: 2px;
                }
                
                .powered-by-ralraro {
                    width: 174px;
                    height: 24px;
                    display:flex
                }
                
                .powered-by-text {
                    font-family: "Roboto", Helvetica;
                    font-weight: 400;
                    color: #4b5563;
                    font-size: 12px;
                    letter-spacing: 0;
                    line-height: normal;
                    white-space: nowrap;
                    margin-top: 7px;
                }
                
                .ralraro-version {
                    margin-left: 15px;
                    font-weight: 700
                }
                
                .ralraro-logo {
                    position: relative;
                    width: 102px;
                    height: 24px;
                    left: 10px;
                    object-fit: cover;
                }
                
                .copyright {
                    display:flex;
                }
                
                .copyright-text {
                    font-family: "Roboto", Helvetica;
                    font-weight: 400;
                    color: #4b5563;
                    font-size: 12px;
                    letter-spacing: 0;
                    line-height: normal;
                    white-space: nowrap;
                } 
                .copyright-symbol {
                    position: relative;
                    width: 10px;
                    height: 10px;
                    top: 2px;
                    margin-left: 2px;
                    margin-right: 2px;
                }
                
                .expander-arrow {
                    width: 14px;
                    height: 8px;
                    float:right;
                    margin-right: 20px;
                    vertical-align:sub;
                }
                
                .precondition-expander-arrow-icon {
                    width: 14px;
                    height: 8px;
                    margin-right: 50px;
                }
                
                .push-to-next-line {
                  flex-basis: 100%; /* This will take full width forcing subsequent items to the next line */
                  /* or you could use width: 100%; */
                }
            </style>
            </head>
            <body>
            <div class="container">
            <header class="report-header" id="report-header">
                <img 
                    id="report-header-brand-logo"
                    width="180" 
                    height="50" 
                    src=${brandLogoImagePath}
                    alt=${brandLogoAltText}
                    onerror="this.src='${fallbackLogoSource}'"
                />   
                <h1 class="report-header-title" id="report-header-title">
                    $reportTitle 
                </h1>
                <div class="header-icons">
                    <img width="24" style="border: 1px solid; padding: 7px; cursor: pointer;" onclick="window.print();"  src="assets/report/img/download.svg" alt="TM Forum Logo" />
                </div>
            </header>
        """.trimIndent()
            )
            // totalTime is printed with two decimals by String.format, which uses the default
            // locale, so the decimal separator may be a comma.
            writer.write(
                """
            <div class="test-report-summary">
                <div class="test-report-results">
                    <span class="test-success"><img src="assets/report/img/green-tick-circle.svg"><span class="status-label success-rate-label">Success Rate</span> ${successRate}%</span>
                    <span class="test-failed"><img src="assets/report/img/x-circle-red.svg"><span class="status-label failed-label">Failed</span> ${totalFailures}</span>
                    <span class="test-errors"><img src="assets/report/img/alert-triangle.svg"><span class="status-label default-label">Errors</span> ${totalErrors}</span>
                    <span class="test-skipped"><img src="assets/report/img/slash_circle.svg"><span class="status-label skipped-label">Skipped</span> ${totalSkipped}</span>
                    <span class="test-time"><img src="assets/report/img/clock.svg"><span class="status-label default-label">Total Time</span> ${"%.2f".format(totalTime)}s</span>
                    <span class="test-total"><img src="assets/report/img/clipboard.svg"><span class="status-label default-label">Total Tests</span> ${totalTests}</span>
                </div>
                <div class="approve-reject-status">
                    $statusImage
                </div>
            </div
            <div class="test-summary" id="test-summary">
        """.trimIndent()
            )

            // Collects testcase elements from every suite in document order, regardless of which
            // suite contains them.
            val testCaseElements = xmlDoc.getElementsByTagName("testcase")

            // mutableMapOf keeps insertion order. Specs are therefore numbered in the order their
            // first case appears, and cases within a spec keep document order.
            val specTestCases = mutableMapOf<String, MutableList<Element>>()
            for (i in 0 until testCaseElements.length) {
                val testCaseElement = testCaseElements.item(i) as Element
                // Cases lacking the attribute all share one group, keyed by the value getAttribute
                // returns for a missing attribute.
                val specName =
                    testCaseElement.getAttribute("specName")
                val specTestCaseList = specTestCases.getOrDefault(specName, mutableListOf())
                specTestCaseList.add(testCaseElement)
                // Writing the list back matters on a spec's first occurrence, where getOrDefault
                // hands out a fresh list that is not yet stored in the map.
                specTestCases[specName] = specTestCaseList
            }

            // Spec numbers are one-based and follow the map's insertion order.
            specTestCases.keys.withIndex().forEach { (index, specName) ->
                writer.write("""<br/><p class="spec-file-name">${index + 1}. Specification file: $specName</p><br/>""")

                // getValue cannot miss here because the loop walks the map's own keys.
                specTestCases.getValue(specName).withIndex().forEach { (testIndex, testCaseElement) ->
                    val testName = "${index + 1}.${testIndex + 1} ${escapeHtml(testCaseElement.getAttribute("name"))}"
                    val time = testCaseElement.getAttribute("time")
                    // These searches cover all descendants of the testcase, not only direct
                    // children.
                    val failureElements = testCaseElement.getElementsByTagName("failure")
                    val errorElements = testCaseElement.getElementsByTagName("error")
                    val skippedElements = testCaseElement.getElementsByTagName("skipped")

                    // Only emptiness decides status. The first failure, error or skipped node
                    // supplies any message text shown.
                    val hasFailure = failureElements.length > 0
                    val hasError = errorElements.length > 0
                    val hasSkipped = skippedElements.length > 0

                    // Parsed for every case, though the steps are rendered only when the case is
                    // not skipped.
                    val properties = parseProperties(testCaseElement)

                    // Any failure or error gives Fail, even when a skipped element is also
                    // present. Otherwise a skipped element gives Skipped, and everything else
                    // gives Pass.
                    val status = if (!hasFailure && !hasError) {
                        if (hasSkipped) skippedLabel() else passLabel()
                    } else {
                        failLabel()
                    }

                    // Opens this case's card. The card is closed after its details whichever
                    // branch runs.
                    writer.write("<div class=\"testcase\">\n")
                    // The duration is the raw time attribute text followed by "s", so an absent
                    // attribute shows just "s".
                    writer.write("""<div class="test-name">""" + testName + " " + status + " " + """<span class="test-duration"><img src="assets/report/img/clock.svg" style="margin-right:5px; vertical-align:sub;" />""" + time + "s</span>\n" + "</div>\n")
                    if (hasFailure || hasError) {
                        // The first failure is preferred over the first error. The text is cut at
                        // the AssertionFailureBuilder stack frame, and the AssertionFailedError
                        // prefix and any "==> expected ... but was ..." fragment are removed. It
                        // is then escaped, and only afterwards are newlines turned into br tags so
                        // those tags survive. For example, "org.opentest4j.AssertionFailedError:
                        // bad status ==> expected: <200> but was: <500>" ends as "bad status".
                        writer.write("""<div class="error-message">""" + escapeHtml((failureElements.item(0) ?: errorElements.item(0)).textContent.trim().substringBefore("at org.junit.jupiter.api.AssertionFailureBuilder").replace("org.opentest4j.AssertionFailedError:", "").replace(Regex("==> expected: <.*> but was: <.*>"), "")).replace("\n", "<br/>").trim() + "</div>\n")

                    } else if (hasSkipped) {
                        // Only the message attribute of the first skipped element is used. Nothing
                        // is written when it is missing or blank.
                        val skippedNode = skippedElements.item(0).attributes
                        val message = skippedNode?.getNamedItem("message")?.textContent ?: ""
                        if (message.isNotBlank()) {
                            // The message is escaped, so any markup in it is shown as text.
                            writer.write("""<div class="skipped-message">${escapeHtml(message)}</div>""" + "\n")
                        }
                    }

                    // Skipped cases get no step list. Every other case, passed or failed, renders
                    // each of its properties as an expandable step.
                    if (!hasSkipped) {
                        // Two wrapper divs enclose all steps and are both closed after the loop,
                        // keeping the card's nesting balanced.
                        writer.write("""<div class="message-details-block">""" + "\n")
                        writer.write("""<div class="message-details">""" + "\n")

                        // Steps follow property order. The index is used only to decide whether a
                        // separator follows a step's message.
                        properties.forEachIndexed { index, messageDetail ->
                            val hasError = messageDetail.error.isNotEmpty()
                            // Skipped takes precedence over an error on the same step, so a
                            // skipped step with error text gets the skipped icon and the
                            // skipped-message style for that text.
                            val (iconHtml, iconClass, textClass) = if (messageDetail.skipped) {
                                skippedStatus
                            } else if (hasError) {
                                failStatus
                            } else passStatus
                            // The arrow floats right inside the heading and carries no handler of
                            // its own; clicks are bound to the whole h4.
                            val expanderIcon = expanderArrowIcon()

                            // language=HTML
                            writer.write("""
                            <h4 class="step-details-title">
                                <span style="${if (messageDetail.skipped) "font-size: 180%;" else ""}" 
                                      class="$iconClass">
                                    ${iconHtml}
                                </span>
                                <span class="step-details-title-text">
                                    ${escapeHtml(messageDetail.name)}
                                </span>${expanderIcon}
                            </h4>
                            """.trimIndent())

                            // Each body starts hidden by the collapse class. The page script opens
                            // the first following sibling with class message-detail-body of the
                            // clicked heading, so the body must be written directly after its own
                            // h4, or a click would reveal another step's body.
                            writer.write("""<div class="message-detail-body collapse">""" + "\n")
                            if(hasError) {
                                // Escaping runs before the newline replacement, so the inserted br
                                // tags act as line breaks while markup inside the error text stays
                                // literal.
                                writer.write("""<div class="$textClass">${escapeHtml(messageDetail.error.trim())}</div>""".replace("\n", "<br/>"))
                            }

                            // A blank message writes nothing, not even the separator.
                            if (messageDetail.message.isNotBlank()) {
                                writer.write("""<pre class="actual-message">""" + escapeHtml(messageDetail.message) + "</pre>" + "\n")
                                // A br separates messages but is not written after the last
                                // property. With three properties, only the first two can be
                                // followed by one.
                                if(index < (properties.size - 1)) {
                                    writer.write("<br>\n")
                                }
                            }

                            // Closes the step body. The heading-and-body pair repeats for every
                            // property.
                            writer.write("</div>\n")
                        }

                        writer.write("</div>\n")
                        writer.write("</div>\n")
                    }

                    // Closes the testcase card opened at the start of this iteration.
                    writer.write("</div>\n")
                }
            }

            // language=HTML
            writer.write("""
                    <div class="footer">
                       <div class="generated-on">
                         <div class="generated-on-text">Generated on: </div>
                         <div class="generated-on-date">${formatTimestamp()}</div>
                       </div>
                        <div class="powered-by-ralraro">
                          <div class="powered-by-text">Powered by</div>
                          <img class="ralraro-logo" src="assets/report/img/ralraro-logo.png">
                          <p class="powered-by-text ralraro-version">[v0.22.5]</p>
                        </div>
                        <div class="copyright">
                          <div class="copyright-text">Copyright</div>
                          <img class="copyright-symbol" src="assets/report/img/copyright-symbol.svg">
                          <div class="copyright-text">All Rights Reserved</div>
                        </div>
                    </div>
                    """.trimIndent())

            // The handlers are bound after DOMContentLoaded, once all markup above exists.
            // Clicking a step heading (h4.step-details-title) toggles the collapse class on the
            // nearest following sibling with class message-detail-body, showing or hiding that
            // step's error and message.
            writer.write(
                """<script>
  document.addEventListener('DOMContentLoaded', (event) => {
    function findSiblingWithClass(element, className) {
        let sibling = element.nextElementSibling;

        while (sibling) {
            if (sibling.classList.contains(className)) {
                return sibling;
            }
            
            console.log(classList);
            
            sibling = sibling.nextElementSibling;
        }

        return null;
    }
    
    function toggleCollapseMessageDetails() {
      let detailDiv = findSiblingWithClass(this, 'message-details');
                            
      if (detailDiv) {
        detailDiv.classList.toggle('collapse');
      }
    }

    function toggleCollapseIndividualMessageDetails() {
      let detailDiv = findSiblingWithClass(this, 'message-detail-body');
                            
      if (detailDiv) {
        detailDiv.classList.toggle('collapse');
      }
    }
    
  
    function toggleCollapsePreConditionMessageDetails() {
      let detailDiv = this.querySelector('.precondition-message-details')
                            
      if (detailDiv) {
        detailDiv.classList.toggle('collapse');
      }
    } 

    const messageDetailsTitles = document.querySelectorAll('.message-details-title');
    messageDetailsTitles.forEach(messageDetailsTitle => {
      messageDetailsTitle.addEventListener('click', toggleCollapseMessageDetails);
    });

    const individualMessageDetailTitles = document.querySelectorAll('.step-details-title');
    individualMessageDetailTitles.forEach(individualMessageDetailTitle => {
      individualMessageDetailTitle.addEventListener('click', toggleCollapseIndividualMessageDetails);
    });
    
    const preConditionMessages = document.querySelectorAll('.precondition-message');
    preConditionMessages.forEach(preConditionMessage => {
      preConditionMessage.addEventListener('click', toggleCollapsePreConditionMessageDetails);
    });
  });
</script>""")

            // Closes the container div and the body and html elements opened in the header block.
            writer.write("</div></body></html>")
        }
    }

    /**
     * The default class floats the arrow right inside step headings. Callers here always use that
     * default.
     */
    private fun expanderArrowIcon(className: String = "expander-arrow"): String {
        return """<img class="$className" src="assets/report/img/expander-arrow-down.svg">"""
    }

    /**
     * Finds every property element below the testcase, including nested ones, in document order.
     * Each is wrapped in a MessageDetail whose name, error, message and skipped values drive one
     * rendered step.
     */
    private fun parseProperties(testCaseElement: Element): List<MessageDetail> {
        val propertyElements = testCaseElement.getElementsByTagName("property")

        return (0 until propertyElements.length)
            .mapNotNull { index -> propertyElements.item(index) as Element }
            .map { MessageDetail(it) }
    }

    /**
     * The CSS gives each pill wrapper a fixed width sized to its word, so changing the label text
     * needs a matching width change in the stylesheet.
     */
    private fun passLabel(): String {
        // language=HTML
        return """
<div class="passed-test-label-wrapper">
    <div class="passed-test-label">Pass</div>
</div>
        """.trimIndent()
    }

    /**
     * Used for both failures and errors; the card shows no separate error badge.
     */
    private fun failLabel(): String {
        // language=HTML
        return """
<div class="failed-test-label-wrapper">
    <div class="failed-test-label">Fail</div>
</div>
        """.trimIndent()
    }

    /**
     * Chosen only when the case has a skipped element and neither a failure nor an error.
     */
    private fun skippedLabel(): String {
        // language=HTML
        return """
<div class="skipped-test-label-wrapper">
    <div class="skipped-test-label">Skipped</div>
</div>
        """.trimIndent()
    }

    /**
     * Uses the generator's local clock at the moment the footer is written, not the time the tests
     * ran.
     */
    private fun formatTimestamp(): String {
        val now = LocalDateTime.now()
        // Locale.ENGLISH keeps the weekday and month abbreviations and the AM/PM marker in English
        // whatever the JVM default is. The pattern gives an unpadded 12-hour hour with AM or PM
        // directly after the minutes.
        val formatter = DateTimeFormatter.ofPattern("EEE, MMM dd yyyy h:mma", Locale.ENGLISH)
        return now.format(formatter)
    }
}
