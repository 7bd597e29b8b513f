/*
 * Runs the Kafka contract test class through the JUnit Platform launcher, passing its settings as
 * JVM system properties that are all set before the launcher runs. Channel parameters are reshaped
 * from per-key columns into per-row maps and serialized as JSON. The registered listener's
 * exitProcess is called on the normal path and after any thrown error.
 */
package io.ralraro.kafka.test

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.junit.RalraroKafkaContractTest
import io.ralraro.core.log.getLogger
import io.ralraro.kafka.test.reports.models.ReportMetadata
import org.junit.platform.engine.discovery.DiscoverySelectors
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder
import org.junit.platform.launcher.core.LauncherFactory

class TestCommand(private val host: String, private val port: Int, private val waitMessageTimeout: Int, private val channelParameters: Map<String, List<String>> = emptyMap(), private val topicPairs: Map<String, String>, private val correlationIdentifier: String, private val examplesDirPath: String, private val workflowFilePath: String, private val reportsDir: String, private val cleanUp: Boolean, private val reportMetadata : ReportMetadata = ReportMetadata()) {
    private val reportFileName = "TEST-junit-jupiter.xml"
    /**
     * Points at the JUnit report inside reportsDir; it is deleted only when a run throws and
     * cleanUp is true.
     */
    private val reportFilePath = "$reportsDir/$reportFileName"
    private val listener = RalraroKafkaTestExecutionListener()

    fun execute() {
        try {
            getLogger().log("Starting Test Suite Execution..")
            println()
            System.setProperty("KAFKA_HOST", host)
            System.setProperty("KAFKA_PORT", "$port")
            System.setProperty("EXAMPLES_DIR", examplesDirPath)
            System.setProperty(RalraroKafkaContractTest.REPORTS_DIR, reportsDir)
            RalraroKafkaContractTest.setReportMetadata(reportMetadata)

            val objectMapper = ObjectMapper()

            // the "suffix" parameter is passed on under the name "prefix"
            val prefixChannelParameters = mapOf(*channelParameters.entries.map { when(it.key) {
                "suffix" -> Pair("prefix", it.value)
                else -> it.toPair()
            } }.toTypedArray())

            // If both "suffix" and "prefix" keys are present, the map keeps whichever comes later
            // in iteration order. The property holds a JSON array of row objects built by
            // transformParametersMapToList.
            System.setProperty(PREFIX_PARAMETERS, objectMapper.writeValueAsString(transformParametersMapToList(prefixChannelParameters)))

            // A blank path leaves WORKFLOW_FILEPATH unset rather than setting it to an empty
            // string.
            if(workflowFilePath.isNotBlank()) {
                System.setProperty(WORKFLOW_FILEPATH, workflowFilePath.trim())
            }
            val launcher = LauncherFactory.create()
            val request = LauncherDiscoveryRequestBuilder.request()
                .selectors(DiscoverySelectors.selectClass(RalraroKafkaContractTestImpl::class.java))
                .build()
            // Discovery, listener registration and execution all use the same request. The
            // listener is registered before execute so that it is in place for the run.
            launcher.discover(request)
            launcher.registerTestExecutionListeners(listener)
            launcher.execute(request)
            listener.exitProcess()
        } catch (e: Throwable) {
            getLogger().log(e)
            cleanUpReportFile()
            listener.exitProcess()
        }
    }

    private fun cleanUpReportFile() {
        if (cleanUp){
            getLogger().log("Cleaning up...")
            deleteFile(reportFilePath)
        }
    }
}

const val WORKFLOW_FILEPATH = "WORKFLOW_FILEPATH"
const val PREFIX_PARAMETERS = "PREFIX_PARAMETERS"

/**
 * Turns column-shaped parameters into rows: {a=[1,2], b=[x,y]} gives [{a=1,b=x},{a=2,b=y}].
 */
fun transformParametersMapToList(channelParameters: Map<String, List<String>>): List<Map<String, String>> {
    if(channelParameters.isEmpty())
        return emptyList()

    // The first list sets the row count, so every other list must have at least that many entries
    // or values[row] throws; an empty first list yields no rows.
    val numberOfContractRows = channelParameters.values.first().size
    return (0 until numberOfContractRows).map { row ->
        val tableRow = mutableMapOf<String, String>()
        for((key, values) in channelParameters) {
            tableRow[key] = values[row]
        }
        tableRow
    }
}
