/*
 * Runs one contract-test example against Kafka and turns the outcome into a ContractTestResult
 * holding a ContractTestBreakdown and a Duration measured from the start of execute. When
 * triggered is set, execute runs the optional shell trigger and then polls the send topic for a
 * message, checking it against the message pattern. Otherwise it resolves the example message,
 * registers expectations with the TopicHandler, publishes, and runs CollectResults under
 * runBlocking to fill an AtomicReference with per-reply results. Examples whose name contains
 * NEGATIVE_RESILIENCY_TEST_ID expect zero messages on every receive topic instead of one.
 */
package io.ralraro.kafka.exchange

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.pattern.parsedValue
import io.ralraro.async.client.KafkaClient
import io.ralraro.kafka.KAFKA_HOST
import io.ralraro.kafka.KAFKA_PORT
import io.ralraro.kafka.NEGATIVE_RESILIENCY_TEST_ID
import io.ralraro.kafka.example.ContractTestBreakdown
import io.ralraro.kafka.example.ContractTestResult
import io.ralraro.kafka.example.Duration
import io.ralraro.kafka.example.ExampleData
import io.ralraro.kafka.example.Expectation
import io.ralraro.kafka.example.KafkaMessage
import io.ralraro.kafka.example.MessageBreakdown
import io.ralraro.kafka.example.MessageRef
import io.ralraro.kafka.example.OperationType
import io.ralraro.kafka.example.SendReceiveMessageResult as SendReceiveResult
import io.ralraro.kafka.messagecount.TopicHandler
import io.ralraro.kafka.outcome.ExampleWriter
import io.ralraro.kafka.overlay.lineSeparator
import io.ralraro.kafka.overlay.logTest
import io.ralraro.test.ExampleProcessor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicReference

/**
 * Holds one example: sendMessage is either the message to publish or, when triggered, the message
 * expected from the system under test; receiveMessages are the replies expected in return. Pattern
 * matching in the triggered path runs only when resolver is non-null.
 */
class KafkaMessageScenario(
    val specificationName: String,
    val exampleName: String,
    val sendMessage: KafkaMessage,
    val receiveMessages: List<KafkaMessage>,
    val exampleWriter: ExampleWriter? = null,
    val isPartial: Boolean = false,
    val triggered: Boolean = false,
    val resolver: Resolver? = null
) : AsyncContractTest() {

    /**
     * Picks the test title from triggered and from which topic names are blank. For example, send
     * topic "orders" and receive topics "a" and "b" give "...on 'orders' topic, should send a
     * message on 'a, b' topic". An empty receive list joins to "", so it counts as blank.
     */
    override fun describe(): String {
        val sendTopicName = sendMessage.topic
        val receiveTopicNames = receiveMessages.joinToString(", ") { it.topic }

        if (triggered) {
            return when {
                sendTopicName.isNotBlank() -> "$exampleName: When triggered should send a message on the '$sendTopicName' topic"
                else -> exampleName
            }
        }

        return when {
            sendTopicName.isNotBlank() && receiveTopicNames.isNotBlank() ->
                "$exampleName: On receiving a message on '$sendTopicName' topic, should send a message on '$receiveTopicNames' topic"

            sendTopicName.isNotBlank() ->
                "$exampleName: On receiving a message on '$sendTopicName' topic should produce the necessary side-effect"

            receiveTopicNames.isNotBlank() ->
                "$exampleName: should send a message on the '$receiveTopicNames' topic"

            else -> exampleName
        }
    }

    /**
     * Recomputed from exampleName on every read; it selects expected counts of 0 instead of 1 and
     * the zero-message success rule further down.
     */
    private val isNegative: Boolean get() = exampleName.contains(NEGATIVE_RESILIENCY_TEST_ID)

    override fun execute(topicHandler: TopicHandler): ContractTestResult {
        // If triggered=true, do not publish; just await a message as per scenario/topic
        val startTime = System.currentTimeMillis()
        // In the triggered path, sendMessage is recorded as a reply, not a request, because the
        // scenario waits for this message instead of publishing it.
        if (triggered) {
            val describeValue = describe()
            val sendRecord = listOf(sendMessage).map { MessageBreakdown.create(it) }
            val breakdown = ContractTestBreakdown(
                specificationName = specificationName,
                exampleName = describeValue,
                replies = sendRecord
            )
            try {
                logTest("Awaiting message on topic '${sendMessage.topic}'")
                val trigger = sendMessage.trigger
                // A missing trigger or a blank command is only logged; polling still happens
                // below.
                if (trigger == null || trigger.command.isBlank())
                    logTest("No x-ralraro-trigger found for the topic '${sendMessage.topic}'")
                if (trigger != null && trigger.command.isNotBlank()) {
                    logTest("Triggering the x-ralraro-trigger..$lineSeparator${trigger.command}")
                    try {
                        // The command runs through "sh -c" with stderr merged into stdout, so
                        // readText drains all output before waitFor. A non-zero exit code or a
                        // launch error is only logged and does not fail the test.
                        val process = ProcessBuilder("sh", "-c", trigger.command)
                            .redirectErrorStream(true)
                            .start()
                        val output = process.inputStream.bufferedReader().readText()
                        val exitCode = process.waitFor()
                        logTest("Trigger output: $output$lineSeparator")
                        if (exitCode != 0) {
                            logTest("Trigger script failed with exit code $exitCode")
                        }
                    } catch (exception: Exception) {
                        logTest("Error running trigger: ${exception.message}")
                    }
                }
                // Await message with timeout
                val bootstrapServers =
                    System.getProperty(KAFKA_HOST) ?: "localhost"

                // A non-numeric port property makes toInt throw, which the outer catch turns into
                // the "No message received" result.
                val port = System.getProperty(KAFKA_PORT)?.toInt() ?: 9092

                val client = KafkaClient(bootstrapServers, port)
                val receivedMessages = mutableListOf<KafkaMessage>()
                // With no trigger, or a trigger whose timeout is null, polling lasts 5000 ms.
                val timeoutMillis: Long = trigger?.getTimeoutMillis() ?: 5000L
                val pollStartTime = System.currentTimeMillis()
                // Each pass subscribes again and then sleeps one second. The loop ends as soon as
                // a message has been collected or the timeout has elapsed, so the default 5000 ms
                // allows roughly five passes.
                while (System.currentTimeMillis() - pollStartTime < timeoutMillis && receivedMessages.isEmpty()) {
                    client.subscribe(listOf(sendMessage.topic)) { message ->
                        logTest("Received a message on topic '${sendMessage.topic}':$lineSeparator$message")
                        receivedMessages.add(KafkaMessage(message.topic, message.payload, message.headers))
                    }
                    Thread.sleep(1000)
                }

                // If a message pattern is present, validate the first received message
                val messagePattern = sendMessage.messagePattern
                // Only the first received message is validated; any later ones are ignored.
                if (receivedMessages.isNotEmpty()) {
                    val firstMsg = receivedMessages.first()
                    try {
                        // The received payload and headers are parsed into pattern values so they
                        // can be matched against the types taken from the example's message
                        // pattern.
                        val parsedPayload = parsedValue(firstMsg.payload)
                        val headersJson = ObjectMapper().writeValueAsString(firstMsg.headers)
                        val headersPattern = parsedJSONObject(headersJson)
                        val valueObj = ExampleData(parsedPayload, headersPattern)

                        val messageRef =
                            MessageRef(sendMessage.payload, ObjectMapper().writeValueAsString(sendMessage.headers))
                        // With no message pattern or no resolver, matching is skipped and any
                        // received message counts as a pass.
                        val matchResult = if (messagePattern == null || resolver == null) Result.Success() else messagePattern.parseToTypes(messageRef, resolver)
                            .matchValues(valueObj, resolver)
                        if (matchResult.isSuccess()) {
                            return ContractTestResult(
                                specificationName = specificationName,
                                isSuccess = true,
                                testBreakdown = breakdown,
                                duration = Duration(startTime, System.currentTimeMillis())
                            )
                        } else {
                            logTest("Received message is not valid: ${matchResult.reportString()}")
                            val messageRecords  = listOf(Pair(sendMessage, SendReceiveResult(false, matchResult.reportString()))).toResultItems()
                            return ContractTestResult(
                                specificationName = specificationName,
                                isSuccess = false,
                                testBreakdown = breakdown.copy(replies = messageRecords),
                                duration = Duration(startTime, System.currentTimeMillis()),
                                errorMessage = "Message received on this topic is invalid."
                            )
                        }
                    } catch (e: Throwable) {
                        // A parse or match error is only logged, and control falls through to the
                        // "No message received" result below.
                        logTest("Some error occurred while validating the payload: ${e.message}")
                    }
                }

                return ContractTestResult(
                    specificationName = specificationName,
                    isSuccess = false,
                    testBreakdown = breakdown.copy(replies = null),
                    duration = Duration(startTime, System.currentTimeMillis()),
                    errorMessage = "No message received on the this topic"
                )
            } catch (e: Exception) {
                return ContractTestResult(
                    specificationName = specificationName,
                    isSuccess = false,
                    testBreakdown = breakdown.copy(replies = null),
                    duration = Duration(startTime, System.currentTimeMillis()),
                    errorMessage = "No message received on the this topic"
                )
            }
        }

        // If resolving the example fails, the test fails before anything is sent, and the
        // breakdown has neither a request nor replies.
        val resolvedMessage = try {
            resolveExample()
        } catch(e: Exception) {
            val breakdown = ContractTestBreakdown(specificationName = specificationName, exampleName = exampleName)
            val duration = Duration(startTime, System.currentTimeMillis())
            val errors = e.message ?: "Some error occurred while resolving the message to be sent"
            return ContractTestResult(specificationName, false, breakdown, duration, errors)
        }
        val describeValue = describe()
        val sendRecord = MessageBreakdown.create(resolvedMessage)
        val receiveRecords = receiveMessages.map { MessageBreakdown.create(it) }
        val breakdown = ContractTestBreakdown(
            specificationName = specificationName,
            exampleName = describeValue,
            request = sendRecord,
            replies = receiveRecords
        )

        // One expectation per receive topic: a count of 0 for negative examples, 1 otherwise.
        val expectations = receiveMessages.map { subscription -> Expectation(subscription.topic, if (isNegative) 0 else 1) }

        // Expectations are registered before publishing, so replies that arrive right after the
        // send are checked against them.
        topicHandler.addExpectations(expectations)

        val producerResult = topicHandler.sendMessage(resolvedMessage.topic, OperationType.PUBLISH, resolvedMessage)

        // When the publish fails, replies are marked skipped instead of being awaited.
        if(!producerResult.success)
            return reportSendFailure(breakdown, producerResult.message, startTime)

        // Holds the results collected by CollectResults
        val receivedResults = AtomicReference<List<Pair<KafkaMessage, SendReceiveResult>>?>()

        try {
            // CollectResults receives the shared reference and this scenario. The later
            // receivedResults.get()!! reads require that it has stored a list by the time
            // runBlocking returns. Any exception here reports the message as sent with nothing
            // received.
            runBlocking(block = CollectResults(receivedResults, this, topicHandler, resolvedMessage))
        } catch (e: Exception) {
            return ContractTestResult(
                specificationName = specificationName,
                isSuccess = false,
                testBreakdown = breakdown.copy(replies = null),
                duration = Duration(startTime, System.currentTimeMillis()),
                errorMessage = "Message successfully sent on this topic but no message received on the this topic"
            )
        }

        if (isNegative) {
            // The counts of all receive topics are summed, so a single stray message on any topic
            // fails a negative example.
            val receivedMessageCount =
                receiveMessages.sumOf { subscription -> topicHandler.getTopicMessageCount(subscription.topic) }

            if (receivedMessageCount > 0)
                return reportUnexpectedMessages(breakdown, topicHandler, startTime, receivedResults.get()!!)
            else
                logTest("No messages were received on subscribe topics as expected.")

            return ContractTestResult(
                specificationName = specificationName,
                isSuccess = true,
                testBreakdown = breakdown,
                duration = Duration(startTime, System.currentTimeMillis())
            )
        }

        // If any collected reply failed, the replies are replaced with the collected messages and
        // their error texts.
        if (receivedResults.get()!!.any { (_, result) -> !result.success }) {
            return ContractTestResult(
                specificationName = specificationName,
                isSuccess = false,
                testBreakdown = breakdown.copy(replies = receivedResults.get()!!.toResultItems()),
                duration = Duration(startTime, System.currentTimeMillis())
            )
        }

        val request = breakdown.request?.copy(payload = resolvedMessage.payload, headers = resolvedMessage.toJsonHeaders())
        // On success, the replies show the messages actually collected, not the expected ones
        // built from receiveMessages.
        val replies = receivedResults.get()!!.map { (message, _) -> MessageBreakdown.create(message) }
        val updatedBreakdown = breakdown.copy(request = request, replies = replies)

        return ContractTestResult(
            specificationName = specificationName,
            isSuccess = true,
            testBreakdown = updatedBreakdown,
            duration = Duration(startTime, System.currentTimeMillis())
        )
    }

    /**
     * Headers come from the exampleWriter's rewritten record when there is one, else from
     * sendMessage. The payload is always taken from sendMessage.payload, parsed, resolved by
     * ExampleProcessor with DefaultIfNotExists, and turned back into a string.
     */
    private fun resolveExample(): KafkaMessage {
        val resolvedMessage = exampleWriter?.applyReplaceDirectivesToRecord(sendMessage)
        val rawHeaders = resolvedMessage?.headers ?: sendMessage.headers
        val headers = resolveParameters(rawHeaders)
        val payloadStr = ExampleProcessor.resolve(
            parsedValue(sendMessage.payload),
            DefaultIfNotExists(ExampleProcessor)
        ).toStringLiteral()
        return sendMessage.copy(payload = payloadStr, headers = headers)
    }

    /**
     * Only the "Parameters" header is rewritten; every other header passes through unchanged.
     */
    private fun resolveParameters(headers: Map<String, String>): Map<String, String> {
        val parametersKey = "Parameters"
        if(headers.containsKey(parametersKey).not()) {
            return headers
        }

        // The header value must be a JSON object; any other value makes readValue throw, and
        // execute reports that as a resolve failure.
        val parameters = ObjectMapper().readValue(headers.getValue(parametersKey), Map::class.java) as Map<String, Any?>
        val resolvedParameters = ExampleProcessor.resolveAny(parameters, DefaultIfNotExists(ExampleProcessor))

        // The map "+" replaces the existing "Parameters" entry. For example, {Parameters: "{...}",
        // k: "v"} keeps k and gets a re-serialized Parameters value.
        return headers + mapOf(parametersKey to ObjectMapper().writeValueAsString(resolvedParameters))
    }

    private fun reportUnexpectedMessages(
        testBreakdown: ContractTestBreakdown,
        topicHandler: TopicHandler,
        startTime: Long,
        messageResults: List<Pair<KafkaMessage, SendReceiveResult>>
    ): ContractTestResult {
        // Only topics whose message count is above zero get an error. For example, a count of 2
        // yields "expected to receive 0 messages but it received 2 messages instead", while topics
        // with 0 stay as they were.
        val replies = messageResults.toResultItems().map { messageResult ->
            val messageCount = topicHandler.getTopicMessageCount(messageResult.topic)

            if (messageCount > 0) messageResult.copy(errorMessage = "Topic ${messageResult.topic} was expected to receive 0 messages but it received $messageCount messages instead.")
            else messageResult
        }

        return ContractTestResult(
            specificationName = specificationName,
            isSuccess = false,
            testBreakdown = testBreakdown.copy(replies = replies),
            duration = Duration(startTime, System.currentTimeMillis())
        )
    }

    private fun reportSendFailure(
        testBreakdown: ContractTestBreakdown,
        failureMessage: String,
        startTime: Long
    ): ContractTestResult {
        // The request entry gets the send error with the failure text on its own lines. It stays
        // null if the breakdown had no request.
        val request = testBreakdown.request?.copy(errorMessage = "Send operation failure on topic: ${sendMessage.topic} due to the following error:" + lineSeparator + failureMessage + lineSeparator)

        // Every expected reply is marked skipped, because nothing was published that could have
        // caused it.
        val replies = testBreakdown.replies?.map { reply ->
            reply.copy(
                isSkipped = true,
                errorMessage = "Skipped the message validation on topic ${reply.topic} since the request message was not sent")
        }

        return ContractTestResult(
            specificationName = specificationName,
            isSuccess = false,
            testBreakdown = testBreakdown.copy(request = request, replies = replies),
            duration = Duration(startTime, System.currentTimeMillis())
        )
    }

    private fun List<Pair<KafkaMessage, SendReceiveResult>>.toResultItems(): List<MessageBreakdown> {
        // Failed pairs keep their result message as the breakdown's error; passing pairs become
        // plain breakdowns.
        return this.map { (message, result) ->
            if (!result.success)
                MessageBreakdown.create(message).copy(errorMessage = result.message)
            else
                MessageBreakdown.create(message)
        }
    }

    internal suspend fun collectMessages(
        receiveMessages: List<KafkaMessage>,
        topicHandler: TopicHandler,
        resolvedMessage: KafkaMessage
    ): List<Pair<KafkaMessage, SendReceiveResult>> {
        // With no expected replies, this returns at once without switching to the IO dispatcher.
        if (receiveMessages.isEmpty()) return emptyList()

        // AsyncSubscribe runs on Dispatchers.IO and yields a single pair, so the returned list has
        // one element however many receive messages there are.
        val result = withContext(Dispatchers.IO, AsyncSubscribe(topicHandler, receiveMessages, this, resolvedMessage))
        return listOf(result)
    }
}
