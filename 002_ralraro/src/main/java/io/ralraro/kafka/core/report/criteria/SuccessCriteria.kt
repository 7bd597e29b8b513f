package io.ralraro.kafka.core.report.criteria

import io.ralraro.kafka.test.RalraroKafkaContractTest

// The success criteria of a contract-test run, by name, with the outcome of the run.
object SuccessCriteria {
    fun results(): Map<String, String> {
        val contractTest = RalraroKafkaContractTest.ralraroAsyncContractTest
        if (contractTest.totalCount() == 0) return emptyMap()

        return mapOf(
            "all scenarios pass" to "${contractTest.passedCount()} of ${contractTest.totalCount()} scenarios passed"
        )
    }
}
