/*
 * Builds KafkaMock instances, either against a broker that is already running or against an
 * in-memory broker that it starts itself. connectWithBroker writes the host, port and protocol
 * into system properties and then hands off to kafkaMockFrom. kafkaMockFrom turns each spec file
 * into a contract and wraps those contracts with a client and config in KafkaMockImpl.
 * startInMemoryBroker first starts the broker, then connects to it, registers a hook that stops
 * the broker, and starts the mock.
 */
package io.ralraro.kafka.mock

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.internal.config.RalraroConfigUtils
import io.ralraro.async.core.internal.spec.AsyncSpecification
import io.ralraro.kafka.constants.KAFKA_PROTOCOL
import io.ralraro.kafka.broker.InMemoryBroker
import io.ralraro.kafka.broker.KafkaMockImpl
import io.ralraro.kafka.client.KafkaClient
import io.ralraro.kafka.mock.model.Expectation
import io.ralraro.kafka.mock.model.ExpectationVerificationResult
import java.io.File
import java.util.Properties

interface KafkaMock {
    fun start()
    fun setExpectations(expectations: List<Expectation>)
    fun expectationVerificationResult() : ExpectationVerificationResult
    fun stop() : ExpectationVerificationResult

    /**
     * Invokes the provided lambda on shutdown for any resource cleanup
     * Note: In case of InMemoryBroker, it automatically stops the broker
     */
    fun withShutdownHook(onShutdown: () -> Unit): KafkaMock

    companion object {
        private val executionMode = ExecutionMode.MOCK

        @JvmStatic
        fun connectWithBroker(
            kafkaHost: String = "localhost",
            kafkaPort: Int = 9092,
            specFiles: List<File> = RalraroConfigUtils.defaultSpecFiles()
        ): KafkaMock {
            // System properties are JVM-wide, so each call replaces the values from any earlier
            // call; with the defaults this gives localhost:9092.
            System.setProperty("AVAILABLE_SERVERS", "$kafkaHost:$kafkaPort")
            System.setProperty("AVAILABLE_PROTOCOLS", KAFKA_PROTOCOL)

            return this.kafkaMockFrom(specFiles)
        }

        @JvmStatic
        fun startInMemoryBroker(
            kafkaHost: String = "localhost",
            kafkaPort: Int = 9092,
            kafkaLogDir: String = "./kafka-logs",
            specFiles: List<File> = RalraroConfigUtils.defaultSpecFiles(),
            additionalProperties: Properties = Properties()
        ): KafkaMock {
            val inMemoryBroker = InMemoryBroker(host = kafkaHost, port = kafkaPort, kafkaLogDir = kafkaLogDir)
            inMemoryBroker.start(additionalProperties)

            // Only this path calls start(); callers of connectWithBroker must start the mock
            // themselves, and the broker's stop is wrapped in runCatching so a failure while
            // stopping is swallowed inside the hook.
            return connectWithBroker(kafkaHost, kafkaPort, specFiles)
                .withShutdownHook { runCatching { inMemoryBroker.stop() } }
                .apply { start() }
        }

        fun kafkaMockFrom(specs: List<File>): KafkaMock {
            val kafkaClient = KafkaClient(executionMode)
            val contracts =
                specs.map { AsyncSpecification.fromFile(it, executionMode).toContract() }
            val ralraroConfig = RalraroConfigUtils.ralraroConfig()

            return KafkaMockImpl(kafkaClient, contracts, executionMode, ralraroConfig)
        }
    }
}
