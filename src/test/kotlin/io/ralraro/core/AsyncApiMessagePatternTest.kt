/*
 * Checks message patterns built from the spec files in src/test/resources/core. It covers matching
 * of payloads with headers, the paths and texts of errors, channel parameters limited by an enum,
 * and nullable and const fields. Most tests use the publish pattern of the orders channel. check
 * parses a payload and its headers through that pattern and then matches the result.
 */
package io.ralraro.core

import io.ralraro.async.models.MessageData
import io.ralraro.async.spec.AsyncApiSpecification
import io.ralraro.core.pattern.ContractException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

// A message pattern built from an AsyncAPI 2.6 spec (001's AsyncApiSpecification / AsyncFeature / MessagePattern)
class AsyncApiMessagePatternTest {
    /**
     * JUnit creates a new instance for each test by default, so each test loads the spec again.
     */
    private val feature = AsyncApiSpecification.fromFile("src/test/resources/core/orders-asyncapi.yaml").toAsyncFeature()
    /**
     * The !! fails setup when the spec has no publish pattern on orders.
     */
    private val messagePatternAndResolver = feature.findMessagePatternAndResolver("orders", "publish")!!
    private val messagePattern = messagePatternAndResolver.first
    private val resolver = messagePatternAndResolver.second

    private fun check(payload: String, headers: String): Result =
        messagePattern.matches(messagePattern.parse(MessageData(payload, headers), resolver), resolver)

    @Test
    fun `a message that follows the schema matches, and so does a generated payload`() {
        val result = check("""{"id": 7, "status": "NEW", "items": [{"sku": "A1", "quantity": 2}]}""", """{"correlationId": "c1"}""")
        // A payload generated from the pattern must match that same pattern too.
        val generated = check(messagePattern.generatePayload(resolver), """{"correlationId": "c1"}""")

        assertTrue(result.isSuccess(), result.reportString())
        assertTrue(generated.isSuccess(), generated.reportString())
    }

    @Test
    fun `a wrong type, an unexpected key, a value outside the enum and a missing header fail with their paths`() {
        val result = check("""{"id": 7, "status": "LOST", "items": [{"sku": 5}], "extra": true}""", """{"other": "x"}""")

        // Errors come in this order: the payload paths first, then the missing correlationId
        // header, then the unexpected other header.
        assertEquals(
            listOf("PAYLOAD.status", "PAYLOAD.items[0].sku", "PAYLOAD.extra", "HEADERS.correlationId", "HEADERS.other"),
            (result as Result.Failure).entries().map { it.first }
        )
        // sku holds the number 5 where the schema wants a string.
        assertTrue(result.reportString().contains("Expected string, actual was number: 5"), result.reportString())
    }

    @Test
    fun `a channel parameter takes the enum of the schema it references, and a nullable field stays nullable in each channel of its message`() {
        val regional = AsyncApiSpecification.fromFile("src/test/resources/core/regional-orders.yaml").toAsyncFeature()
        val (audit, auditResolver) = regional.findMessagePatternAndResolver("order-audit", "subscribe")!!
        val nullNote = audit.matches(audit.parse(MessageData("""{"id": 1, "note": null}"""), auditResolver), auditResolver)

        assertTrue(nullNote.isSuccess(), nullNote.reportString())
        // Region eu gives a channel named eu.order-events.
        assertNotNull(regional.parameterizeChannelPatterns(listOf(mapOf("region" to "eu"))).single().findChannelPatternAndResolver("eu.order-events"))
        // xx is outside the region enum, so parameterizing throws.
        assertThrows<ContractException> { regional.parameterizeChannelPatterns(listOf(mapOf("region" to "xx"))) }
    }

    @Test
    fun `a typed field with a const accepts only the const`() {
        val (audit, auditResolver) = AsyncApiSpecification.fromFile("src/test/resources/core/regional-orders.yaml").toAsyncFeature().findMessagePatternAndResolver("order-audit", "subscribe")!!

        // web must pass and app must fail, giving [true, false].
        assertEquals(listOf(true, false), listOf("web", "app").map {
            audit.matches(audit.parse(MessageData("""{"id": 1, "note": null, "source": "$it"}"""), auditResolver), auditResolver).isSuccess()
        })
    }
}
