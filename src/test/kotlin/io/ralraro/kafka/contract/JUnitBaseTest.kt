/*
 * Builds, without running them, the dynamic tests a user's class gets from
 * RalraroKafkaContractTest, steered by system properties. contractPaths and EXAMPLES_DIR are set
 * before each test, and OVERLAY_FILE, WORKFLOW_FILEPATH or a replaced contractPaths change what is
 * built. Each test compares only display names: the scenario name, a colon, then a sentence naming
 * the request and reply topics.
 */
package io.ralraro.kafka.contract

import io.ralraro.kafka.RalraroKafkaContractTest
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class JUnitBaseTest {
    @BeforeEach
    fun pointAtSpecification() {
        // Reset before every test because the last test repoints contractPaths and clears
        // EXAMPLES_DIR; PREFIX_PARAMETERS is cleared so nothing left by another test changes the
        // names.
        System.setProperty("contractPaths", "src/test/resources/003-test/orders-v3.yaml")
        System.setProperty("EXAMPLES_DIR", "src/test/resources/003-test/v3-examples")
        System.clearProperty("PREFIX_PARAMETERS")
    }

    // The dynamic tests are only built here, not run: running one starts with the licence check
    @Test
    fun `a user's test class gets one dynamic test per scenario of its specifications`() {
        // An anonymous object stands in for a user's test class; kafkaContractTests comes from the
        // interface itself.
        val userTestClass = object : RalraroKafkaContractTest {}

        val testNames = userTestClass.kafkaContractTests().map { it.displayName }.toList()

        assertThat(testNames).containsExactlyInAnyOrder(
            "PLACE_BOOK_ORDER: On receiving a message on 'place-order' topic, should send a message on 'order-accepted' topic",
            "CANCEL_ORDER: On receiving a message on 'cancel-order' topic, should send a message on 'order-cancelled' topic"
        )
        assertThat(RalraroKafkaContractTest.specificationPaths).contains("orders-v3.yaml")
    }

    @Test
    fun `an overlay file changes the specification that the tests are built from`() {
        // Cleared in finally so the overlay can't reach later tests; with it only CANCEL_ORDER
        // remains, so it is applied before scenarios are built.
        System.setProperty("OVERLAY_FILE", "src/test/resources/003-test/no-inline-examples-overlay.yaml")
        val userTestClass = object : RalraroKafkaContractTest {}

        val testNames = try {
            userTestClass.kafkaContractTests().map { it.displayName }.toList()
        } finally {
            System.clearProperty("OVERLAY_FILE")
        }

        assertThat(testNames).containsExactly(
            "CANCEL_ORDER: On receiving a message on 'cancel-order' topic, should send a message on 'order-cancelled' topic"
        )
    }

    @Test
    fun `a workflow file runs the tests in the order of its topics`() {
        // containsExactly checks order here, unlike the any-order check of the first test, so
        // CANCEL_ORDER must come first as the workflow file sets.
        System.setProperty("WORKFLOW_FILEPATH", "src/test/resources/003-test/cancel-first-workflow.json")
        val userTestClass = object : RalraroKafkaContractTest {}

        val testNames = try {
            userTestClass.kafkaContractTests().map { it.displayName.substringBefore(":") }.toList()
        } finally {
            System.clearProperty("WORKFLOW_FILEPATH")
        }

        assertThat(testNames).containsExactly("CANCEL_ORDER", "PLACE_BOOK_ORDER")
    }

    @Test
    fun `a 2_x spec whose info version is 3_0_0 is tested as a 2_x spec`(@TempDir dir: File) {
        val spec = File(dir, "orders.yaml").apply {
            // Only the version line is raised to 3.0.0; both scenarios still come out, so that
            // version doesn't choose the format.
            writeText(File("src/test/resources/003-test/orders-v2.yaml").readText().replace("  version: 1.0.0", "  version: 3.0.0"))
        }
        System.setProperty("contractPaths", spec.path)
        // Cleared so the names come from this spec's own examples, not the v3 example directory.
        System.clearProperty("EXAMPLES_DIR")
        val userTestClass = object : RalraroKafkaContractTest {}

        val testNames = userTestClass.kafkaContractTests().map { it.displayName.substringBefore(":") }.toList()

        assertThat(testNames).containsExactlyInAnyOrder("PLACE_BOOK_ORDER", "CANCEL_ORDER")
    }
}
