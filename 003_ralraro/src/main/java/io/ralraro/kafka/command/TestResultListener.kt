package io.ralraro.kafka.command

import io.ralraro.kafka.overlay.logTest
import org.junit.platform.engine.TestExecutionResult
import org.junit.platform.launcher.TestExecutionListener
import org.junit.platform.launcher.TestIdentifier

class TestResultListener : TestExecutionListener {
    private var passed = 0
    private var failed = 0

    override fun executionFinished(testIdentifier: TestIdentifier, testExecutionResult: TestExecutionResult) {
        if (!testIdentifier.isTest) return

        if (testExecutionResult.status == TestExecutionResult.Status.SUCCESSFUL) passed++ else failed++
    }

    fun report() {
        logTest("Tests run: ${passed + failed}, Successes: $passed, Failures: $failed")
    }
}
