/*
 * Receives each test result, free-text messages and the final run summary.
 */
package io.ralraro.kafka.report.junit

import org.junit.platform.engine.TestExecutionResult
import org.junit.platform.launcher.TestIdentifier

interface ResultListener {
    fun onSummary(summary: TestSummary)
    fun onResult(identifier: TestIdentifier?, result: TestExecutionResult?)
    fun onMessage(message: String)
}
