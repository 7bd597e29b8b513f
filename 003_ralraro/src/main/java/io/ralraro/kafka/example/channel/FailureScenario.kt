/*
 * Produces one contract test that reports failure with the stored error message whenever it is
 * executed. The test never uses the topic handler it is given.
 */
package io.ralraro.kafka.example.channel

import io.ralraro.kafka.example.ContractTestBreakdown
import io.ralraro.kafka.example.ContractTestResult
import io.ralraro.kafka.example.Duration
import io.ralraro.kafka.exchange.AsyncContractTest
import io.ralraro.kafka.messagecount.TopicHandler
import io.ralraro.kafka.outcome.ExampleWriter

class FailureScenario(val specificationName: String, val exampleName: String, val errorMessage: String) : ExampleProvider() {
    /**
     * Empty, because the generated test's execute never touches its topic handler.
     */
    override val topicNames: List<String>
        get() = emptyList()

    /**
     * The writer argument is ignored, and the returned list always holds exactly one test.
     */
    override fun createExamples(writer: ExampleWriter?): List<AsyncContractTest> {
        return listOf(object :  AsyncContractTest() {
            override fun describe(): String = exampleName

            override fun execute(topicHandler: TopicHandler): ContractTestResult {
                // Success is hard-wired to false, and both duration values are zero because no
                // work runs; the breakdown pairs the specification and example names.
                return ContractTestResult(
                    specificationName,
                    isSuccess = false,
                    testBreakdown = ContractTestBreakdown(
                        specificationName,
                        exampleName
                    ),
                    Duration(0L, 0L),
                    errorMessage
                )
            }

        })
    }

}
