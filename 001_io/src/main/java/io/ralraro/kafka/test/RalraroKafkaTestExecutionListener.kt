/*
 * Counts JUnit Platform outcomes during a run. Once exitProcess is called, it prints the totals
 * and ends the JVM with status 0 only if nothing failed or aborted.
 */
package io.ralraro.kafka.test

import org.junit.platform.engine.TestExecutionResult
import org.junit.platform.launcher.TestExecutionListener
import org.junit.platform.launcher.TestIdentifier
import kotlin.system.exitProcess

class RalraroKafkaTestExecutionListener : TestExecutionListener {
    private var started = 0
    private var succeeded = 0
    private var failed = 0
    private var aborted = 0

    override fun executionStarted(testIdentifier: TestIdentifier) {
        if (testIdentifier.isTest) started++
    }

    override fun executionFinished(testIdentifier: TestIdentifier, testExecutionResult: TestExecutionResult) {
        // a container that fails (e.g. the test factory itself) counts as a failure too
        when (testExecutionResult.status) {
            // Started, successes and aborts count only tests, but failures include containers. For
            // example, a failing factory alone prints "Tests run: 0, Failures: 1" and exits with
            // 1.
            TestExecutionResult.Status.SUCCESSFUL -> if (testIdentifier.isTest) succeeded++
            TestExecutionResult.Status.FAILED -> failed++
            TestExecutionResult.Status.ABORTED -> if (testIdentifier.isTest) aborted++
        }
    }

    fun exitProcess() {
        println("Tests run: $started, Successes: $succeeded, Failures: $failed, Aborted: $aborted")
        exitProcess(if (failed + aborted == 0) 0 else 1)
    }
}
