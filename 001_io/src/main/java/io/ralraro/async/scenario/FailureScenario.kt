/*
 * Wraps a fixed error into one test whose execution always reports failure with that message,
 * never using the store, executor or any topic.
 */
package io.ralraro.async.scenario

import io.ralraro.async.executor.AsyncTestExecutor
import io.ralraro.async.models.ContractTestBreakdown
import io.ralraro.async.models.ContractTestResult
import io.ralraro.async.models.Duration
import io.ralraro.async.test.AsyncContractTest
import io.ralraro.kafka.test.Store

class FailureScenario(val specificationName: String, val exampleName: String, val errorMessage: String) : AsyncScenario() {
    /**
     * Yields exactly one test, named after the example.
     */
    override fun generateTests(store: Store?): List<AsyncContractTest> {
        return listOf(object: AsyncContractTest() {
            override val testName: String
                get() = exampleName

            override fun execute(testExecutor: AsyncTestExecutor): ContractTestResult {
                val testBreakdown = ContractTestBreakdown(specificationName, exampleName)
                // Success is hard-coded to false and the duration is zero, since nothing runs.
                return ContractTestResult(specificationName, false, testBreakdown, Duration(0, 0), errorMessage)
            }
        })
    }

    /**
     * Empty, because the generated test reads and writes no topics.
     */
    override fun topics(): List<String> {
        return listOf()
    }
}
