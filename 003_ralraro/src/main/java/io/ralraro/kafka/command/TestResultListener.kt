/*
 * Tallies passes and failures of a JUnit Platform run and logs the totals when report is called.
 */
package io.ralraro.kafka.command

import io.ralraro.kafka.overlay.logTest
import org.junit.platform.engine.TestExecutionResult
import org.junit.platform.launcher.TestExecutionListener
import org.junit.platform.launcher.TestIdentifier

class TestResultListener : TestExecutionListener {
    private var passed = 0
    private var failed = 0

    override fun executionFinished(testIdentifier: TestIdentifier, testExecutionResult: TestExecutionResult) {
        val successful = testExecutionResult.status == TestExecutionResult.Status.SUCCESSFUL
        // Successful containers are skipped. A failed or aborted container counts as one failure,
        // and aborted tests also count as failures.
        if (!testIdentifier.isTest && successful) return

        // a container that fails (the test factory itself) counts as a failure, and says why
        if (!testIdentifier.isTest) testExecutionResult.throwable.ifPresent { logTest("${testIdentifier.displayName} failed: ${it.message}") }
        if (successful) passed++ else failed++
    }

    fun report() {
        logTest("Tests run: ${passed + failed}, Successes: $passed, Failures: $failed")
    }
}
