/*
 * Counts JUnit Platform outcomes and prints them through a ConsoleTestReporter. Each finished test
 * and each failed container is reported as it ends, and report entries are forwarded as messages.
 * The totals go out as a TestSummary when the plan finishes.
 */
package io.ralraro.kafka.cli.command

import io.ralraro.kafka.console.ConsoleTestReporter
import io.ralraro.kafka.report.junit.TestSummary
import org.junit.platform.engine.TestExecutionResult
import org.junit.platform.engine.reporting.ReportEntry
import org.junit.platform.launcher.TestExecutionListener
import org.junit.platform.launcher.TestIdentifier
import org.junit.platform.launcher.TestPlan

class ContractTestListener : TestExecutionListener {
    private val reporter = ConsoleTestReporter()

    private var successCount = 0
    private var failureCount = 0
    private var abortedCount = 0

    override fun executionFinished(testIdentifier: TestIdentifier, testExecutionResult: TestExecutionResult) {
        // Successful or aborted containers are neither counted nor reported. A failed one adds to
        // the failures, so failures can outnumber tests.
        if (testIdentifier.isTest) {
            when (testExecutionResult.status) {
                TestExecutionResult.Status.SUCCESSFUL -> successCount++
                TestExecutionResult.Status.FAILED -> failureCount++
                TestExecutionResult.Status.ABORTED -> abortedCount++
            }
            reporter.onResult(testIdentifier, testExecutionResult)
        } else if (testExecutionResult.status == TestExecutionResult.Status.FAILED) {
            failureCount++
            reporter.onResult(testIdentifier, testExecutionResult)
        }
    }

    override fun testPlanExecutionFinished(testPlan: TestPlan) {
        reporter.onSummary(TestSummary(successCount, failureCount, abortedCount))
    }

    override fun reportingEntryPublished(testIdentifier: TestIdentifier, entry: ReportEntry) {
        // Only entry values are forwarded, one message each; keys are dropped.
        entry.keyValuePairs.values.forEach { reporter.onMessage(it) }
    }

    fun cleanUp() {
        System.out.flush()
    }
}
