/*
 * Checks how an AsyncAPI 3.0 spec becomes a feature of message patterns. One test shows that an
 * operation's action decides which direction of its channel gets a pattern. Another shows that an
 * XML payload is validated against the XSD the spec refers to. Two more show that nullable and
 * const fields keep their rules in the patterns read from spec files on the test classpath.
 */
package io.ralraro.async.v3

import io.ralraro.async.models.MessageData
import io.ralraro.async.v3.spec.AsyncApiSpecificationV3
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AsyncApiSpecificationV3Test {
    @Test
    fun `an operation with action send gives the send pattern of its channel, not a receive pattern`() {
        // ${'$'} writes a literal dollar sign, so the inline YAML holds real $ref entries.
        val feature = AsyncApiSpecificationV3.fromContent(
            """
            asyncapi: 3.0.0
            info:
              title: Shipping
              version: 1.0.0
            channels:
              order-shipped:
                address: order-shipped
                messages:
                  orderShipped:
                    ${'$'}ref: '#/components/messages/OrderShipped'
            operations:
              shipOrder:
                action: send
                channel:
                  ${'$'}ref: '#/channels/order-shipped'
                messages:
                  - ${'$'}ref: '#/channels/order-shipped/messages/orderShipped'
            components:
              messages:
                OrderShipped:
                  payload:
                    type: object
                    properties:
                      id:
                        type: integer
            """.trimIndent()
        ).toFeature()

        assertEquals(listOf("order-shipped"), feature.topics())
        assertNotNull(feature.findMessagePatternAndResolver("order-shipped", "send"))
        // Only the send direction exists, since the single operation has action send.
        assertNull(feature.findMessagePatternAndResolver("order-shipped", "receive"))
    }

    @Test
    fun `an xml payload is checked against the xsd that the spec refers to`() {
        // The spec is loaded by its file path from the test resources rather than from inline
        // text.
        val specPath = javaClass.getResource("/001-async/xml-orders.yaml")!!.path
        val (messagePattern, resolver) = AsyncApiSpecificationV3.from(specPath).toFeature().findMessagePatternAndResolver("xml-order", "receive")!!

        // Parses the XML into message data and matches it, in the same way a received message is
        // checked.
        fun check(xml: String) = messagePattern.matches(messagePattern.parse(MessageData(xml), resolver), resolver)

        assertTrue(check("<order><id>10</id><item>book</item></order>").isSuccess())
        // The non-numeric id fails, and the report points at the element path PAYLOAD.order.id.
        assertTrue(check("<order><id>ten</id><item>book</item></order>").reportString().contains("PAYLOAD.order.id"))
    }

    @Test
    fun `a nullable field stays nullable in each operation that sends its message`() {
        val feature = AsyncApiSpecificationV3.from(javaClass.getResource("/001-async/audited-orders-v3.yaml")!!.path).toFeature()

        // Each topic's send pattern must accept a null note; the topic is named in the failure
        // message.
        for (topic in listOf("order-shipped", "order-audit")) {
            val (messagePattern, resolver) = feature.findMessagePatternAndResolver(topic, "send")!!
            val result = messagePattern.matches(messagePattern.parse(MessageData("""{"note": null}"""), resolver), resolver)
            assertTrue(result.isSuccess(), "$topic: ${result.reportString()}")
        }
    }

    @Test
    fun `a typed field with a const accepts only the const`() {
        val (messagePattern, resolver) = AsyncApiSpecificationV3.from(javaClass.getResource("/001-async/audited-orders-v3.yaml")!!.path).toFeature().findMessagePatternAndResolver("order-shipped", "send")!!

        // post must pass and van must fail, giving [true, false].
        assertEquals(listOf(true, false), listOf("post", "van").map {
            messagePattern.matches(messagePattern.parse(MessageData("""{"carrier": "$it"}"""), resolver), resolver).isSuccess()
        })
    }
}
