// Small working replacement of the maker's async core (io.ralraro.async.core), written from its callers in 002.
package io.ralraro.async.core.engine.scenario

import io.ralraro.async.core.internal.execution.operation.OperationExchange
import io.ralraro.core.Result

// A contract-test scenario: its exchange and the run that the suite hands in.
class AsyncScenario(val name: String, private val exchange: OperationExchange, private val run: () -> Result) {
    fun operation(): OperationExchange = exchange

    fun run(): Result = run.invoke()
}
