/*
 * Runs one message exchange over Kafka and hands any reply back to the caller. execute subscribes
 * to the receive topic first, when there is one, then builds the outgoing message and publishes it
 * to a server resolved for its topic. Failures in either step become a failed ExecutionResult
 * rather than an exception. Records from the subscription go into a shared unbounded channel, and
 * awaitMessage takes the first one within ten seconds. Once that wait ends, the channel is closed
 * and the subscribers are stopped, so execute must come before awaitMessage.
 */
package io.ralraro.kafka.exchange

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.constants.newLine
import io.ralraro.async.core.internal.execution.ExchangeExecutor
import io.ralraro.async.core.internal.execution.ExecutionResult
import io.ralraro.async.core.internal.execution.operation.Operation
import io.ralraro.async.core.internal.execution.operation.OperationExchange
import io.ralraro.async.core.internal.message.Message
import io.ralraro.async.core.internal.server.ServerRegistry
import io.ralraro.async.core.internal.value.raw.RawValue
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.ContractException
import io.ralraro.kafka.client.KafkaClient
import io.ralraro.kafka.client.KafkaClientConfig
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withTimeout
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.header.internals.RecordHeader

class KafkaMessageHandler(
    val name: String,
    private val exchange: OperationExchange,
    val resolver: Resolver,
    val verbose: Boolean,
    val config: RalraroConfig,
    val serverRegistry: ServerRegistry,
    private val kafkaGateway: KafkaClient,
    private val availableServers: Set<String>,
    private val availableProtocols: Set<String>
) : ExchangeExecutor() {
    /**
     * Because the channel is unbounded, trySend in the consumer callback is never refused for lack
     * of capacity, and records wait here until awaitMessage reads them.
     */
    private val messageChannel = Channel<Message>(Channel.UNLIMITED)

    override fun operationExchange(): OperationExchange {
        return this.exchange
    }

    fun execute(operationExchange: OperationExchange): ExecutionResult {
        val sendOperation = operationExchange.sendOperation()
        val receiveOperation = operationExchange.receiveOperation()

        // The subscription is set up before anything is sent, so a reply produced in reaction to
        // the outgoing message can be caught. If it fails, the result carries no message because
        // none has been generated yet.
        if (receiveOperation != null) {
            try {
                subscribe(receiveOperation.topic())
            } catch (e: Exception) {
                val failureMessage = e.message ?: "Some error occurred while subscribing to the topic '${receiveOperation.topic()}'"
                return ExecutionResult(result = Result.Failure(failureMessage), exchange = operationExchange)
            }
        }

        val message = sendOperation.generateMessage(resolver)

        try {
            // Errors from server resolution, such as a ContractException for unavailable servers,
            // are caught below and reported as a failed result.
            val clientConfig = KafkaClientConfig(resolveServer(sendOperation.topic()), tag())
            // Raw values are published as they are; anything else is published as the message payload.
            when (val payloadValue = message.payloadValue()) {
                is RawValue -> sendMessage(
                    sendOperation,
                    message,
                    payloadValue.rawValue(),
                    clientConfig
                )

                else -> sendMessage(
                    sendOperation,
                    message,
                    message.payload(),
                    clientConfig
                )
            }
        } catch (e: Exception) {
            val failureMessage = e.message ?: "Some error occurred while sending the message"
            // The generated message is kept in the failed result, so the report can still show
            // what was attempted.
            return ExecutionResult(message, result = Result.Failure(failureMessage), exchange = operationExchange)
        }

        return ExecutionResult(message, result = Result.Success(), exchange = operationExchange)
    }

    fun awaitMessage(operation: Operation): Message {
        if (this.verbose) {
            consoleLogWithTag("Waiting for a message on topic '${operation.topic()}'...", tag())
        }

        return runBlocking {
            try {
                // After 10 seconds withTimeout throws TimeoutCancellationException, which the
                // catch below turns into a ContractException.
                withTimeout(10_000L) {
                    // With its single clause, this select simply returns the first message
                    // received from the channel.
                    select {
                        messageChannel.onReceive {
                            if (verbose) {
                                consoleLogWithTag("Received a message on topic '${operation.topic()}':\n${it.formattedAs(operation.payloadFormat()).toDisplayString()}", tag())
                            }

                            it
                        }
                    }
                }
            } catch (e: TimeoutCancellationException) {
                throw ContractException("Timeout waiting for a message on topic '${operation.topic()}'.$newLine" +
                        "Refer to Message Count Report to verify the message counts on different topics.")
            } finally {
                // Stop listening whether or not a message arrived.
                messageChannel.close()
                // Any error while stopping the subscribers is swallowed, so it can't replace the
                // received message or the timeout exception.
                runCatching {
                    kafkaGateway.stopSubscribers()
                }
            }
        }
    }

    private fun subscribe(topic: String) {
        val clientConfig = KafkaClientConfig(resolveServer(topic), tag())
        // The result of trySend is ignored, so records that arrive after the channel has been
        // closed are dropped.
        kafkaGateway.subscribe(
            consumer = KafkaConsumer(clientConfig.consumerProperties),
            topics = listOf(topic)
        ) { rec ->
            messageChannel.trySend(rec)
        }
    }

    // Prefers a registered server that is among the available servers;
    // without registered servers the first available server is used.
    private fun resolveServer(topic: String): String {
        // If registered servers exist but none of them is available, a ContractException names
        // them all. For example, registered A and B with only C available gives the message
        // "...not available: A, B".
        val servers = serverRegistry.serversFor(topic, availableServers, availableProtocols)
        if (servers.isNotEmpty()) {
            val server = servers.firstOrNull { it.name() in availableServers }
            if (server != null)
                return server.name()

            throw ContractException("The following servers associated to '$topic' are not available: " +
                    servers.joinToString(", ") { it.name() })
        }

        // With no registered servers and an empty set of available servers, first() throws
        // NoSuchElementException.
        return availableServers.first()
    }

    private fun <T> sendMessage(
        operation: Operation,
        message: Message,
        value: T,
        clientConfig: KafkaClientConfig
    ) {
        if (verbose) {
            consoleLogWithTag("Sending a message on topic '${operation.topic()}':\n${message.formattedAs(operation.payloadFormat()).toDisplayString()}", tag())
        }

        val producerRecord = buildRecord(operation.topic(), value, message)
        // A new KafkaProducer is created from the resolved server's properties for every send.
        kafkaGateway.publish(
            topic = operation.topic(),
            record = producerRecord,
            producer = KafkaProducer(clientConfig.producerProperties)
        )
    }

    private fun <T> buildRecord(
        topic: String,
        value: T,
        message: Message
    ): ProducerRecord<String, T> {
        // Jackson serialises each header value to JSON bytes, so the string abc is sent with its
        // quotes included, as "abc".
        val headers = message.headers().map {
            RecordHeader(it.key, ObjectMapper().writeValueAsBytes(it.value))
        }

        // Every record goes to partition 0 with an empty key, whatever its topic or content.
        return ProducerRecord(topic, 0, "", value, headers)
    }
}
