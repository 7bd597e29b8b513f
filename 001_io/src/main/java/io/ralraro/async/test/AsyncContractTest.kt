/*
 * Subclasses supply a test name and an execute step that runs through the given executor and
 * returns a ContractTestResult.
 */
package io.ralraro.async.test

import io.ralraro.async.executor.AsyncTestExecutor
import io.ralraro.async.models.ContractTestResult

abstract class AsyncContractTest {
    abstract val testName: String

    abstract fun execute(testExecutor: AsyncTestExecutor): ContractTestResult
}
