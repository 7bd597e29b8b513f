/*
 * Tests overlay and example handling on the spec files under src/test/resources. It checks that an
 * overlay is applied before a spec is loaded and that an example value is filled in from a stored
 * earlier reply. It also checks a reply assertion against its request, and that a contract test is
 * made from a spec read as text.
 */
package io.ralraro.core

import io.ralraro.async.scenario.SendReceiveScenario
import io.ralraro.async.spec.AsyncApiSpecification
import io.ralraro.async.utils.getOverlayContent
import io.ralraro.async.v3.validator.ExamplePostValidator
import io.ralraro.core.pattern.parsedValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.test.ExampleProcessor
import java.io.File
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test

// The core's overlay and example processing, through the project code that uses them
class ExamplesAndOverlayTest {
    private val data = "src/test/resources/core"

    @Test
    fun `the overlay next to a spec changes the spec before it is loaded`() {
        val specPath = "$data/overlay/orders.yaml"

        // The overlay content is passed in with the spec, which is then expected to show only
        // place-order, with the overlay's description.
        val channels = AsyncApiSpecification.fromFile(specPath, getOverlayContent(File(specPath))).toChannelPatterns()

        assertThat(channels.keys).containsExactly("place-order")
        assertThat(channels.getValue("place-order").description).isEqualTo("Orders placed by the shop")
    }

    @Test
    fun `an example value is resolved from a value stored from an earlier reply`() {
        // The store happens before the example is loaded, so the example file can read the stored
        // id.
        ExampleProcessor.store(parsedValue("""{"id": 10, "status": "PLACED"}"""), parsedValue("""{"id": 10, "status": "PLACED", "${'$'}store": "merge"}"""))

        val scenario = SendReceiveScenario.from(File("$data/examples/cancel-order.json"), "orders") as SendReceiveScenario

        // The id 10 in the send payload comes from the stored reply.
        assertThat(parsedValue(scenario.sendMessage.payload)).isEqualTo(parsedValue("""{"id": 10, "reason": "changed mind"}"""))
    }

    @Test
    fun `a reply example's assertion checks the reply against the request`() {
        val request = parsedValue("""{"id": 10, "reason": "changed mind"}""")
        // $eq(RECEIVE.PAYLOAD.id) asks that the reply's id equal the request's id.
        val expectedReply = parsedValue("""{"id": "${'$'}eq(RECEIVE.PAYLOAD.id)", "status": "CANCELLED"}""")

        val echoed = ExamplePostValidator.postValidate(request, parsedValue("""{"id": 10, "status": "CANCELLED"}"""), expectedReply, JSONObjectValue())
        val other = ExamplePostValidator.postValidate(request, parsedValue("""{"id": 11, "status": "CANCELLED"}"""), expectedReply, JSONObjectValue())

        assertThat(echoed.isSuccess()).isTrue()
        // The failure names SEND.PAYLOAD.id and the wrong value 11.
        assertThat(other.reportString()).contains("SEND.PAYLOAD.id").contains("11")
    }

    @Test
    fun `a spec read from its content makes a test of its same-named publish and subscribe examples`() {
        val feature = AsyncApiSpecification.fromSpec(File("src/test/resources/001-async/orders-v2.yaml").readText()).toAsyncFeature()

        // The same-named publish and subscribe examples pair into a single contract test.
        assertThat(feature.generateContractTests()).hasSize(1)
    }
}
