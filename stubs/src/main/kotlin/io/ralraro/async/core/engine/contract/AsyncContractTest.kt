// Small working replacement of the maker's async core (io.ralraro.async.core), written from its callers in 002.
package io.ralraro.async.core.engine.contract

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.engine.scenario.AsyncScenario
import io.ralraro.core.Result
import java.util.stream.Stream
import org.junit.jupiter.api.Assertions
import org.junit.jupiter.api.DynamicTest

// Runs scenarios as JUnit dynamic tests (a failed Result fails the test) and keeps their results.
class AsyncContractTest {
    private val results = mutableListOf<Pair<String, Result>>()

    fun dynamicTests(scenarios: Sequence<AsyncScenario>): Stream<DynamicTest> =
        scenarios.map { scenario ->
            DynamicTest.dynamicTest(scenario.name) {
                val result = scenario.run()
                synchronized(results) { results.add(scenario.name to result) }
                if (result !is Result.Success) Assertions.fail<Unit>(result.reportString())
            }
        }.toList().stream()

    fun totalCount(): Int = synchronized(results) { results.size }

    fun passedCount(): Int = synchronized(results) { results.count { it.second is Result.Success } }

    fun reportResults(result: String, protocol: String) {
        val failed = synchronized(results) { results.filter { it.second !is Result.Success }.map { it.first } }
        val summary = "Contract tests ($protocol): ${passedCount()} passed, ${failed.size} failed" +
            failed.joinToString("") { System.lineSeparator() + "  FAILED: $it" } +
            (if (result.isNotBlank()) System.lineSeparator() + "Success criteria: $result" else "")
        consoleLogWithTag(summary, ExecutionMode.TEST)
    }
}
