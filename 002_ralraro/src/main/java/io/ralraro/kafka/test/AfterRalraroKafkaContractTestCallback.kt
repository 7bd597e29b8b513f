/*
 * After a test runs, this callback reports the success-criteria results for the Kafka protocol
 * through the shared contract test object. It then compares the message counts found on the Kafka
 * topics with the counts expected from the loaded scenarios. Both values come from the companion
 * object of RalraroKafkaContractTest, which the test factory fills beforehand.
 */
package io.ralraro.kafka.test

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.engine.verification.MessageCountVerifier
import io.ralraro.kafka.client.KafkaClient
import io.ralraro.kafka.client.KafkaTopicAdmin
import io.ralraro.kafka.constants.KAFKA_PROTOCOL
import io.ralraro.kafka.core.report.criteria.SuccessCriteria
import org.junit.jupiter.api.extension.AfterTestExecutionCallback
import org.junit.jupiter.api.extension.ExtensionContext

class AfterRalraroKafkaContractTestCallback : AfterTestExecutionCallback {
    override fun afterTestExecution(context: ExtensionContext?) {
        val successCriteriaResults = SuccessCriteria.results()

        // The result values are joined with " + ", so the results "a" and "b" become "a + b".
        val result = successCriteriaResults.values.joinToString(" + ")

        RalraroKafkaContractTest.ralraroAsyncContractTest.reportResults(result, KAFKA_PROTOCOL)
        runAsyncTests()
    }

    private fun runAsyncTests() {
        val executionMode = ExecutionMode.TEST
        val topicMessageCounts =
            KafkaTopicAdmin(KafkaClient.parseAvailableServers(executionMode).joinToString(","), executionMode).getTopicMessageCounts()

        // Actual counts come from the same comma-joined server list that the factory's server
        // check uses.
        val verifier = MessageCountVerifier(
            topicMessageCounts,
            RalraroKafkaContractTest.expectedTopicToMessageCount,
            executionMode
        )
        verifier.report()
        // Report runs before verify, so the counts are reported before the check is made.
        verifier.verify()
    }
}
