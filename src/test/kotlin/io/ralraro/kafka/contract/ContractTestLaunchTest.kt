/*
 * Starts the contract tests in two ways, through the picocli test command and through the suite
 * runner, and reads back the system properties each one sets, since these are how options reach
 * the tests. The runner tests also check the report file and the JSON list of parameter rows kept
 * in PREFIX_PARAMETERS. Properties are cleared first, since they outlive each test inside the JVM.
 */
package io.ralraro.kafka.contract

import io.ralraro.kafka.command.KafkaTestCommand
import io.ralraro.kafka.junit.report.metadata.ReportMetadata
import io.ralraro.kafka.outcome.KafkaTestSuiteRunner
import java.io.File
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import picocli.CommandLine

// The two starts of the contract tests, with a specification that has no scenario, so that no test (and no licence
// check) is run: the options reach the tests and the report is written after them.
class ContractTestLaunchTest {
    private val specification = "src/test/resources/003-test/no-examples-v2.yaml"

    @Test
    fun `the test command hands its options to the contract tests`() {
        // The spec path is positional. Afterwards it must appear as contractPaths, the port as the
        // text 9192 in KAFKA_PORT, and the folder in EXAMPLES_DIR.
        val exitCode = CommandLine(KafkaTestCommand()).execute(specification, "--host", "localhost", "--port", "9192", "--examples-dir", "examples")

        assertThat(exitCode).isEqualTo(0)
        assertThat(System.getProperty("contractPaths")).isEqualTo(specification)
        assertThat(System.getProperty("KAFKA_PORT")).isEqualTo("9192")
        assertThat(System.getProperty("EXAMPLES_DIR")).isEqualTo("examples")
    }

    @Test
    fun `the suite runner passes its parameters on and writes the report with its metadata`() {
        // Cleared so that the assertion below shows the runner set it, not the command test.
        System.clearProperty("contractPaths")
        // Old reports are removed, so index.html must come from this run.
        File("build/reports").deleteRecursively()

        KafkaTestSuiteRunner(
            kafkaHost = "localhost",
            kafkaPort = 9192,
            threadCount = 1,
            parameters = mapOf("suffix" to listOf("eu", "us")),
            extraProperties = emptyMap(),
            contractPath = specification,
            examplesDir = "",
            workflowFilePath = "",
            reportDirectory = "build/reports",
            cleanUpReports = false,
            reportSettings = ReportMetadata(title = "Stock alert contract tests")
        ).runSuite()

        assertThat(System.getProperty("contractPaths")).isEqualTo(specification)
        // clearProperty returns the value and removes it in one call. The suffix key comes out
        // named prefix, with one object for each of its values.
        assertThat(System.clearProperty("PREFIX_PARAMETERS")).isEqualTo("""[{"prefix":"eu"},{"prefix":"us"}]""")
        assertThat(File("build/reports/index.html").readText()).contains("Stock alert contract tests")
    }

    @Test
    fun `the suite runner makes one row for each value of the longest parameter`() {
        // Cleared so that the row list asserted below cannot be left over from another test.
        System.clearProperty("PREFIX_PARAMETERS")
        KafkaTestSuiteRunner(
            kafkaHost = "localhost", kafkaPort = 9192, threadCount = 1,
            parameters = mapOf("suffix" to listOf("eu", "us"), "region" to listOf("north")),
            extraProperties = emptyMap(), contractPath = specification, examplesDir = "", workflowFilePath = "",
            reportDirectory = "build/reports", cleanUpReports = false
        ).runSuite()

        // Rows are built by index up to the longest list: row 0 takes eu and north, while row 1
        // only has us, since region has no second value.
        assertThat(System.clearProperty("PREFIX_PARAMETERS")).isEqualTo("""[{"prefix":"eu","region":"north"},{"prefix":"us"}]""")
    }
}
