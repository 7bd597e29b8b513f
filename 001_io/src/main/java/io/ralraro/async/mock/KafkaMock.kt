/*
 * Builds Kafka mocks from AsyncAPI spec files and defines the calls a test drives them through:
 * start or connect, trigger, subscribe, set and verify expectations, then stop. Every companion
 * factory except fromAsyncAPIFiles first passes through create. create gets spec paths from the
 * config file via a selector and hands them to fromAsyncAPIFiles, which validates each path and
 * picks the V3 or V2 implementation. connectWithBroker returns a mock that is already subscribed,
 * and startInMemoryBroker returns one that is already started.
 */
package io.ralraro.async.mock

import io.ralraro.async.v3.mock.KafkaMockV3
import io.ralraro.core.configFileName
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.ContractSource
import io.ralraro.core.utilities.ContractSourceEntry
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.kafka.mock.KafkaMockV2
import io.ralraro.kafka.mock.KafkaSubscriber
import io.ralraro.kafka.mock.TriggerResult
import io.ralraro.kafka.mock.model.Expectation
import io.ralraro.kafka.mock.model.VerificationResult
import kafka.server.KafkaConfig
import java.io.File
import io.ralraro.async.utils.isAsyncApi3Spec

interface KafkaMock {
    fun start(apiServerPort: Int = 29092)
    fun start(subscribe: Boolean, apiServerPort: Int)
    fun trigger(topic: String, messages: List<String>): TriggerResult
    fun trigger(topic: String, messages: List<String>, errorMismatchHandler: ErrorMismatchHandler): TriggerResult
    fun subscribe(readTopicsFromBeginning: Boolean = true, monitorUnknownTopics: Boolean = true): KafkaSubscriber
    fun subscribe(kafkaConfig: KafkaConfig? = null, readTopicsFromBeginning: Boolean = true, monitorUnknownTopics: Boolean = false): KafkaSubscriber
    /**
     * By default this verifies before returning and allows 10000 milliseconds for that
     * verification.
     */
    fun stop(verify: Boolean = true, verifyTimeoutInMilliSeconds: Int = 10000): VerificationResult
    fun setExpectations(expectations: List<Expectation>)
    fun verifyExpectations(failIfMessagesFoundOnUnknownTopics: Boolean = true): VerificationResult
    fun deleteAllTopicsInSpec(timeout: Long = 10)

    companion object {
        @JvmStatic
        fun fromAsyncAPIFiles(
            filePaths: List<String>,
            kafkaHost: String = "localhost",
            kafkaPort: Int = 9092,
            kafkaLogDir: String = "./kafka-logs",
            parameters: List<Map<String, String>> = emptyList()
        ): KafkaMock {
            // Specs that all declare asyncapi "3.0.0" go to the V3 mock, anything else to the V2 mock
            return if (filePaths.all { filePath ->
                    if (isSupportedSpecPath(filePath).not())
                        // Validation runs inside the all predicate, so it stops at the first spec
                        // that is not version 3. For example, with ["a.yaml" (v2), "b.txt"], the
                        // check on b.txt never runs and the list goes to V2.
                        throw ContractException("Invalid spec path: $filePath")
                    isAsyncApi3Spec(filePath)
                })
                // An empty list makes all return true, so no files selects V3.
                KafkaMockV3.fromAsyncAPIFiles(filePaths, kafkaHost, kafkaPort, kafkaLogDir, parameters)
            else
                KafkaMockV2.fromAsyncAPIFiles(filePaths, kafkaHost, kafkaPort, kafkaLogDir, parameters)
        }

        @JvmStatic
        fun connectWithBroker(kafkaHost: String = "localhost", kafkaPort: Int = 9092, kafkaLogDir: String = "./kafka-logs", parameters: List<Map<String, String>> = emptyList(), deleteChannelsInSpecsBeforeSubscribing: Boolean = false, selector: (ContractSource) -> List<ContractSourceEntry>): KafkaMock {
            val kafkaMock = create(kafkaHost, kafkaPort, kafkaLogDir, parameters, selector)
            // Deleting here runs before the subscribe below, so the subscription starts on freshly
            // deleted topics.
            if(deleteChannelsInSpecsBeforeSubscribing)
                kafkaMock.deleteAllTopicsInSpec()

            // The subscriber reads only new messages and ignores unknown topics. The returned
            // KafkaSubscriber is not kept.
            kafkaMock.subscribe(readTopicsFromBeginning = false, monitorUnknownTopics = false)

            return kafkaMock
        }

        @JvmStatic
        fun startInMemoryBroker(kafkaHost: String = "localhost", kafkaPort: Int = 9092, kafkaLogDir: String = "./kafka-logs", parameters: List<Map<String, String>> = emptyList()): KafkaMock {
            // The lambda runs with ContractSource as receiver, so stubContracts is that source's
            // member, filtered to .yaml and .json paths.
            val kafkaMock = create(kafkaHost, kafkaPort, kafkaLogDir, parameters) { stubContracts.filter { isSupportedSpecPath(it.path) } }

            // This uses the default apiServerPort of 29092.
            kafkaMock.start()

            return kafkaMock
        }

        @JvmStatic
        fun create(kafkaHost: String = "localhost", kafkaPort: Int = 9092, kafkaLogDir: String = "./kafka-logs", parameters: List<Map<String, String>> = emptyList(), selector: ContractSource.() -> List<ContractSourceEntry>): KafkaMock {
            // The message is logged on every call, whatever selector is given.
            logger.debug("No contractPaths specified. Using configuration file named ralraro.json")

            // Only the path of each selected entry is kept.
            val specFiles = contractFilePathsFrom(configFileName, ".ralraro", selector).map { it.path }

            return fromAsyncAPIFiles(specFiles, kafkaHost, kafkaPort, kafkaLogDir, parameters)
        }

        // The suffix match is case-sensitive, so "spec.YAML" is rejected.
        private fun isSupportedSpecPath(it: String) = it.endsWith(".yaml") || it.endsWith(".json")
    }
}
