/*
 * Checks that an XML payload pattern built from an XSD accepts an order that follows the schema
 * and rejects faulty ones with the path of each fault. Every test wraps a body string in the order
 * root and passes it through the shared MessagePatterns in two steps: parsing first, then matching
 * the parsed value. It then asserts on the Result's success flag, its failure entries or its
 * report text.
 */
package io.ralraro.core

import io.ralraro.kafka.channel.MessagePatterns
import io.ralraro.kafka.message2.KafkaMessage
import io.ralraro.kafka.xsd.XsdPattern
import io.ralraro.kafka.xsd.XsdPatternLoader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

// An XML message pattern built from an XSD (003's XsdPatternLoader / XsdPattern / MessagePatterns)
class XsdMessagePatternTest {
    /**
     * A single pattern instance serves every test. The XSD path is relative, so it only resolves
     * when the tests run from the project root.
     */
    private val messagePatterns = MessagePatterns(
        payloadPattern = XsdPattern(XsdPatternLoader("src/test/resources/core/order.xsd"), "tns:order")
    )

    /**
     * Parsing and matching each get their own Resolver. The parse turns the raw XML string into a
     * value that matchMessage can walk, and a failing Result carries one entry per faulty path.
     */
    private fun check(xml: String): Result {
        val parsed = messagePatterns.parseMessage(KafkaMessage(payload = xml), Resolver())
        return messagePatterns.matchMessage(parsed, Resolver())
    }

    /**
     * Binds the o prefix on the order root, so that each test only writes the child elements.
     */
    private fun order(body: String) = """<o:order xmlns:o="http://example.com/orders">$body</o:order>"""

    @Test
    fun `an order that follows the schema matches`() {
        val result = check(order("<o:id>7</o:id><o:status>NEW</o:status><o:item><o:sku>A1</o:sku><o:quantity>2</o:quantity></o:item><o:item><o:sku>B2</o:sku><o:quantity>1</o:quantity></o:item>"))

        assertTrue(result.isSuccess(), result.reportString())
    }

    @Test
    fun `a wrong value, a value outside the enumeration and a missing node fail with their paths`() {
        // There are three bodies, each with one fault: a quantity that is no number, a status that
        // is not in the schema's list, and no id element at all.
        val wrongQuantity = check(order("<o:id>7</o:id><o:status>NEW</o:status><o:item><o:sku>A1</o:sku><o:quantity>many</o:quantity></o:item>"))
        val wrongStatus = check(order("<o:id>7</o:id><o:status>LOST</o:status>"))
        val missingId = check(order("<o:status>NEW</o:status>"))

        // Failure paths start with PAYLOAD and drop the namespace prefix, so o:item/o:quantity
        // becomes PAYLOAD.order.item.quantity. Only one entry is expected, so the valid sku in the
        // same item must raise nothing.
        assertEquals(listOf("PAYLOAD.order.item.quantity"), (wrongQuantity as Result.Failure).entries().map { it.first })
        assertTrue(wrongQuantity.reportString().contains("Expected a number, actual was \"many\""), wrongQuantity.reportString())
        assertTrue(wrongStatus.reportString().contains(">> PAYLOAD.order.status"), wrongStatus.reportString())
        assertTrue(missingId.reportString().contains("Expected node named id was missing"), missingId.reportString())
    }
}
