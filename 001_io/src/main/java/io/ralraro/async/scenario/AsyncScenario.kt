/*
 * Abstract base requiring each scenario to build its async contract tests and list its topics.
 */
package io.ralraro.async.scenario

import io.ralraro.async.test.AsyncContractTest
import io.ralraro.kafka.test.Store

abstract class AsyncScenario {
    /**
     * Store defaults to null, so implementations must handle its absence.
     */
    abstract fun generateTests(store: Store? = null): List<AsyncContractTest>
    abstract fun topics(): List<String>
}
