/*
 * Declares the Kafka mock operations and factories that choose an implementation from contract
 * spec files. The `create` factory gathers spec paths from the configuration file through a
 * selector and passes them to `fromAsyncAPIFiles`. That function checks each path's extension and
 * returns an `EmbeddedKafka` if any spec is AsyncAPI 3, otherwise an `EmbeddedKafkaMock`.
 * `connectWithBroker` and `startInMemoryBroker` wrap `create` and then subscribe or start the
 * returned mock.
 */
package io.ralraro.kafka

import io.ralraro.core.configFileName
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.ContractSource
import io.ralraro.core.utilities.ContractSourceEntry
import io.ralraro.core.utilities.ContractsSelectorPredicate
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.core.utilities.readEnvVarOrProperty
import io.ralraro.kafka.async.scenarios.contracts.EmbeddedKafka
import io.ralraro.kafka.message.EmbeddedKafkaMock
import io.ralraro.kafka.message.ThreadCloser
import io.ralraro.kafka.message.TriggerResult
import kafka.server.KafkaConfig
import java.io.File
import io.ralraro.async.utils.isAsyncApi3Spec

interface KafkaMock {
    fun start(port: Int = 9999)

    fun start(enabled: Boolean, port: Int)

    fun trigger(topic: String, messages: List<String>): TriggerResult

    fun trigger(topic: String, messages: List<String>, errorHandler: ErrorMismatchHandler): TriggerResult

    fun subscribe(enabled: Boolean = true, persistent: Boolean = true): ThreadCloser

    fun subscribe(config: KafkaConfig? = null, enabled: Boolean = true, persistent: Boolean = false): ThreadCloser

    fun stop(clean: Boolean = true, timeout: Int = 10000): VerificationResult

    fun setExpectations(expectations: List<Expectation>)

    fun verifyExpectations(strict: Boolean = true): VerificationResult

    fun deleteAllTopicsInSpec(timeout: Long = 10L)

    companion object {
        // The check is a case-sensitive suffix match, so "spec.YAML" or "spec.yml" is rejected.
        private fun isSpecPath(path: String) = path.endsWith(".yaml") || path.endsWith(".json")

        @JvmStatic
        fun fromAsyncAPIFiles(
            specPaths: List<String>,
            host: String = "localhost",
            port: Int = 9092,
            logDir: String = "./kafka-logs",
            configs: List<Map<String, String>> = emptyList(),
        ): KafkaMock {
            // Because `any` stops at the first AsyncAPI 3 match, paths after it are never
            // validated: ["a.yaml" (v3), "b.txt"] returns true without throwing. An empty list
            // yields false and falls through to `EmbeddedKafkaMock`.
            val hasAsyncApi3Spec = specPaths.any { specPath ->
                if (!isSpecPath(specPath)) throw ContractException("Invalid spec path: $specPath")
                isAsyncApi3Spec(specPath)
            }

            if (hasAsyncApi3Spec) {
                // The group id is read from the environment variable or property named by
                // `CONSUMER_GROUP_ID`, and is an empty string when neither is set.
                val groupId = readEnvVarOrProperty(CONSUMER_GROUP_ID, CONSUMER_GROUP_ID) ?: ""
                return EmbeddedKafka.create(specPaths, host, port, logDir, configs, groupId)
            }

            // Only non-AsyncAPI 3 spec lists reach this branch, and this factory takes no group
            // id.
            return EmbeddedKafkaMock.create(specPaths, host, port, logDir, configs)
        }

        @JvmStatic
        fun connectWithBroker(host: String = "localhost", port: Int = 9092, logDir: String = "./kafka-logs", configs: List<Map<String, String>> = emptyList(), deleteTopics: Boolean = false, selector: (ContractSource) -> List<ContractSourceEntry> = { it.stubContracts }): KafkaMock {
            val kafkaMock = create(host, port, logDir, configs, selector)
            // Topic deletion runs before the subscription below.
            if (deleteTopics) {
                kafkaMock.deleteAllTopicsInSpec()
            }
            kafkaMock.subscribe(enabled = false, persistent = false)
            return kafkaMock
        }

        @JvmStatic
        fun startInMemoryBroker(host: String = "localhost", port: Int = 9092, logDir: String = "./kafka-logs", configs: List<Map<String, String>> = emptyList()): KafkaMock {
            // Filtering to .yaml and .json entries keeps `fromAsyncAPIFiles` from throwing on
            // other files listed in the configuration.
            val kafkaMock = create(host, port, logDir, configs, selector = { source ->
                source.stubContracts.filter { isSpecPath(it.path) }
            })
            kafkaMock.start()
            return kafkaMock
        }

        @JvmStatic
        fun create(host: String = "localhost", port: Int = 9092, logDir: String = "./kafka-logs", configs: List<Map<String, String>> = emptyList(), selector: (ContractSource) -> List<ContractSourceEntry>): KafkaMock {
            logger.debug("No contractPaths specified. Using configuration file named ralraro.json")
            // The lambda selector is wrapped in `ContractsSelectorPredicate`, and only each
            // entry's path is kept for the factory.
            val allSpecs = contractFilePathsFrom(configFileName, ".ralraro", selector = ContractsSelectorPredicate(selector)).map { it.path }

            return fromAsyncAPIFiles(allSpecs, host, port, logDir, configs)
        }
    }
}
