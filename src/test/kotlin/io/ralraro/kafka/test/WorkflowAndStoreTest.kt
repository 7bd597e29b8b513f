/*
 * Loads a parameterised workflow with prefix rows eu and empty, checks its topic order, then
 * checks that the store carries a value from a reply into a later request.
 */
package io.ralraro.kafka.test

import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.kafka.test.config.Workflow
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class WorkflowAndStoreTest {
    private val workflowPath = "src/test/resources/001-test/workflow-parameterised.json"

    @Test
    fun `a workflow is expanded per parameter row and its store feeds the placeholders of a later request`() {
        // Two prefix rows list each workflow topic twice, eu-prefixed first; the empty prefix
        // leaves the bare topic, no leading dot.
        val parameters = transformParametersMapToList(mapOf("prefix" to listOf("eu", "")))
        val workflow = Workflow.load(workflowPath, parameters)

        assertEquals(
            listOf(
                "eu.orders.createOrder.commandRequest", "eu.orders.cancelOrder.commandRequest",
                "orders.createOrder.commandRequest", "orders.cancelOrder.commandRequest"
            ),
            workflow.topicOrder
        )

        val store = Store(workflow)
        store.extractDataFrom("eu.orders.createOrder.commandReply", """{"id": 42, "status": "ACCEPTED"}""")
        // The id 42 from the eu createOrder reply replaces "$(ORDER_ID)", quotes and all, so
        // orderId becomes the number 42; comparing parsed objects ignores spacing.
        val request = store.updateWithDataFromStore(
            "eu.orders.cancelOrder.commandRequest",
            """{"orderId": "$(ORDER_ID)", "reason": "customer request"}"""
        )

        // only "$(...)" placeholders are replaced
        assertEquals(parsedJSONObject("""{"orderId": 42, "reason": "customer request"}"""), parsedJSONObject(request))
    }
}
