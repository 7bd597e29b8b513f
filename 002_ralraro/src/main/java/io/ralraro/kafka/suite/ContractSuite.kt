/*
 * Builds the contract tests of one AsyncAPI spec file, one scenario for each operation pair of the
 * spec's contract. ContractSuiteFactory parses the file and derives the contract and its resolver
 * once. It wraps each pair in an AsyncScenario whose body creates its own message handler and
 * Kafka client when it runs. The body sends the request and, when the exchange has a receive
 * operation, waits for that message and matches it. ContractSuite only holds the resulting
 * sequence.
 */
package io.ralraro.kafka.suite

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.engine.scenario.AsyncScenario
import io.ralraro.async.core.internal.exception.ValidationException
import io.ralraro.async.core.internal.execution.operation.OperationExchange
import io.ralraro.async.core.internal.spec.AsyncSpecification
import io.ralraro.core.RalraroConfig
import io.ralraro.core.Result
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.kafka.client.KafkaClient
import io.ralraro.kafka.exchange.KafkaMessageHandler
import java.io.File

// The contract tests of one specification: a scenario per request (and its reply) operation.
class ContractSuite(val tests: Sequence<AsyncScenario>) {
    companion object {
        /**
         * One shared factory, which holds no state of its own.
         */
        val factory = ContractSuiteFactory()
    }
}

class ContractSuiteFactory {
    fun fromSpec(spec: File, executionMode: ExecutionMode, verbose: Boolean, config: RalraroConfig): ContractSuite {
        val specification = AsyncSpecification.fromFile(spec, executionMode)
        val contract = specification.toContract()
        val resolver = contract.resolver()

        // asSequence keeps the mapping lazy: scenarios are built only as the sequence is walked,
        // and walking it twice builds them twice.
        val tests = contract.operations().asSequence().map { pair ->
            val exchange = OperationExchange(send = pair.request(), receive = pair.reply())
            // If topics() gives place-order then order-placed for orders.yaml, the name is
            // "orders.yaml: place-order -> order-placed".
            val name = "${spec.name}: ${exchange.topics().joinToString(" -> ")}"
            AsyncScenario(name, exchange) {
                // Handler and Kafka client are built inside the scenario body, so a new pair
                // exists only for the run of that scenario.
                val handler = KafkaMessageHandler(
                    name,
                    exchange,
                    resolver,
                    verbose,
                    config,
                    serverRegistry = specification,
                    kafkaGateway = KafkaClient(executionMode),
                    availableServers = KafkaClient.parseAvailableServers(executionMode),
                    availableProtocols = KafkaClient.parseAvailableProtocols(executionMode)
                )
                val executionResult = handler.execute(exchange)
                val receiveOperation = exchange.receiveOperation()
                // A failed send, or an exchange with no receive operation, ends the scenario with
                // the send result as it is.
                if (executionResult.result !is Result.Success || receiveOperation == null) {
                    executionResult.result
                } else {
                    try {
                        val message = handler.awaitMessage(receiveOperation)
                        // The return value is not used; a mismatch comes out through the
                        // ValidationException caught below.
                        message.matchOperation(listOf(receiveOperation), resolver) { it }
                        Result.Success()
                    } catch (e: ValidationException) {
                        e.result
                    } catch (e: Throwable) {
                        Result.Failure(exceptionCauseMessage(e))
                    }
                }
            }
        }

        return ContractSuite(tests)
    }
}
