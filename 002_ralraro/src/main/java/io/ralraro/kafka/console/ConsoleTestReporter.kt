/*
 * Prints test results and the final summary to the console, coloured by outcome: green for
 * success, yellow for aborted and bright red for failed.
 */
package io.ralraro.kafka.console

import io.ralraro.kafka.report.junit.ResultFormatter
import io.ralraro.kafka.report.junit.ResultListener
import io.ralraro.kafka.report.junit.TestSummary
import org.fusesource.jansi.Ansi
import org.junit.platform.engine.TestExecutionResult
import org.junit.platform.launcher.TestIdentifier

class ConsoleTestReporter : ResultListener {
    override fun onSummary(summary: TestSummary) {
        // Failures take precedence over aborts, so a summary with 2 failures and 1 aborted test
        // prints in bright red; yellow appears only when nothing failed.
        val ansi = when (summary.failureCount > 0) {
            true -> Ansi.ansi().fgBrightRed()
            false -> when (summary.abortedCount > 0) {
                true -> Ansi.ansi().fgYellow()
                false -> Ansi.ansi().fgGreen()
            }

        }

        // The trailing reset keeps the colour from spilling into later console output.
        println(ansi.a(summary.toSummary()).reset())
    }

    override fun onResult(identifier: TestIdentifier?, result: TestExecutionResult?) {
        val ansi = when (result?.status) {
            TestExecutionResult.Status.SUCCESSFUL -> Ansi.ansi().fgGreen()
            TestExecutionResult.Status.ABORTED -> Ansi.ansi().fgYellow()
            TestExecutionResult.Status.FAILED -> Ansi.ansi().fgBrightRed()
            else -> {
                // A null result, or any status not listed above, prints without colour.
                Ansi.ansi()
            }
        }

        println(ansi.a(ResultFormatter.format(identifier, result)).reset())
    }

    override fun onMessage(message: String) { println(message) }
}
