/*
 * Runs the KafkaContractTests class through the JUnit Platform launcher, handing the command-line
 * options to it as system properties. runTests sets all properties before the launcher is created.
 * The result listener reports in a finally block, so a report is produced even when setup or
 * execution throws.
 */
package io.ralraro.kafka.command

import io.ralraro.kafka.EXAMPLES_DIR
import io.ralraro.kafka.KAFKA_HOST
import io.ralraro.kafka.KAFKA_PORT
import io.ralraro.kafka.OVERLAY_FILE
import org.junit.platform.engine.discovery.DiscoverySelectors
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder
import org.junit.platform.launcher.core.LauncherFactory
import picocli.CommandLine
import java.io.File
import java.util.concurrent.Callable

@CommandLine.Command(
    name = "test",
    mixinStandardHelpOptions = true,
    description = ["Run contract test against kafka server"],
)
/**
 * Unlike the mock command, call returns Unit, so this class yields no exit code of its own.
 */
class KafkaTestCommand : Callable<Unit> {

    @CommandLine.Parameters(
        description = ["Contract file paths"],
        arity = "0..*",
    )
    var contractPaths: List<String> = emptyList()

    @CommandLine.Option(
        names = ["--host"],
        description = ["The host of the kafka server"],
        defaultValue = "localhost",
    )
    var host: String = "localhost"

    @CommandLine.Option(
        names = ["--port"],
        required = false,
        description = ["The port of the kafka server"],
        defaultValue = "9092",
    )
    /**
     * Kept as a String because it is only copied into a system property.
     */
    var port: String = "9092"

    @CommandLine.Option(
        names = ["--examples-dir", "--examples"],
        required = false,
        description = ["Directory in which examples may be found"],
    )
    var examplesDirs: MutableList<String> = mutableListOf()

    @CommandLine.Option(
        names = ["--overlay"],
        required = false,
        description = ["Overlay file"],
    )
    var overlayFile: File? = null

    /**
     * Created once per command object, so every runTests call on the same instance feeds this
     * listener.
     */
    private val resultListener = TestResultListener()

    fun runTests() {
        try {
            // Only set when paths are given, so an existing contractPaths property is left as is.
            if (contractPaths.isNotEmpty()) {
                System.setProperty("contractPaths", contractPaths.joinToString(","))
            }
            System.setProperty(KAFKA_HOST, host)
            System.setProperty(KAFKA_PORT, port)
            System.setProperty(EXAMPLES_DIR, examplesDirs.joinToString(","))
            // Stored as a canonical absolute path, so it no longer depends on the working
            // directory.
            overlayFile?.let { file ->
                System.setProperty(OVERLAY_FILE, file.canonicalPath)
            }

            val launcher = LauncherFactory.create()

            val request =
                LauncherDiscoveryRequestBuilder.request()
                    .selectors(DiscoverySelectors.selectClass(KafkaContractTests::class.java))
                    .build()
            launcher.discover(request)

            launcher.registerTestExecutionListeners(resultListener)
            launcher.execute(request)
        } finally {
            resultListener.report()
        }
    }

    override fun call() {
        runTests()
    }
}
