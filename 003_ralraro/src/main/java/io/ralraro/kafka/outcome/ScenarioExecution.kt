/*
 * Runs one request/reply test against an embedded Kafka mock. It sends the scenario with a fresh
 * correlation id, registers expectations for the request, reply and optional notification topic,
 * and waits for those messages. It then verifies the expectations and packages the messages and
 * errors into a report. The notification topic is looked up in the workflow by response topic, and
 * that same lookup drives waiting, expectations and error filtering.
 */
package io.ralraro.kafka.outcome

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ralraro.core.Result
import io.ralraro.kafka.Expectation
import io.ralraro.kafka.message.EmbeddedKafkaMock
import io.ralraro.kafka.message.TriggerResult
import io.ralraro.kafka.runner.context.Workflow
import kotlin.math.pow
import kotlin.random.Random

class ScenarioExecution(
    private val mock: EmbeddedKafkaMock,
    val requestTopic: String,
    private val responseTopic: String,
    private val correlationHeader: String,
    private val scenario: String,
    private val workflow: Workflow
) {
    fun execute(index: Int, exampleWriter: ExampleWriter, previous: TestResult?): TestResult {
        // Only "create" scenarios run after a failed previous test; all others are skipped.
        if (isNotCreateScenario() && previous != null && previous.isSuccessful.not()) {
            return TestSkippedResult(
                requestTopic,
                responseTopic,
                Result.Failure("${previous.shortTopicName} failed, hence skipping this test")
            )
        }

        val startTime = System.currentTimeMillis()
        // The id is written into the request headers, and the same value as a string filters the
        // request and response topics.
        val correlationId = randomDigits()
        val correlation = mapOf(correlationHeader to correlationId.toString())

        // Clearing first keeps state left by an earlier run from leaking into this run's waits and
        // verification.
        mock.clearState()

        val triggerResult = triggerRequest(mock, exampleWriter, correlationId)
        setExpectations(mock, correlation)
        mock.awaitMessages(requestTopic, 1, index, correlation)
        mock.awaitMessages(responseTopic, 1, index, correlation)

        val notificationTopic = workflow.events[responseTopic]

        if (notificationTopic != null) {
            // Notification messages are awaited without the correlation filter, matching the
            // uncorrelated expectation registered for that topic.
            mock.awaitMessages(notificationTopic, 1, index)
        }

        // The last valid reply on the response topic is recorded as the example response.
        mock.validMessages.lastOrNull { it.topic == responseTopic }?.let { exampleWriter.addResponse(responseTopic, it.value) }

        val result = mock.verifyExpectations(false)
        // Notification event errors only count when a notification topic is configured.
        val errors = when (notificationTopic) {
            null -> result.errors.filterNot { it.contains(".notificationEvent") }
            else -> result.errors
        }

        val entries = sortEntries(mock)

        val request = ExpectationDetail(
            topic = requestTopic,
            request = triggerResult,
            result = findResult(requestTopic, entries, errors)
        )

        val response = ExpectationResult(
            topic = responseTopic,
            result = findResult(responseTopic, entries, errors),
            isOptional = false
        )

        val notification = notificationTopic?.let {
            val (_, notificationEntry) = findEntry(it, entries)
            ExpectationResult(
                topic = it,
                result = notificationEntry?.let { entry ->
                    MessageInfo(topic = it, messageSent = MessageSent(entry.message, entry.tag), skipped = false)
                },
                isOptional = false
            )
        }

        val report = TestReportBreakdown(
            request = request,
            reply = response,
            notification = notification
        )

        val endTime = System.currentTimeMillis()
        return TestExecutionResult(
            requestTopic = requestTopic,
            replyTopic = responseTopic,
            verificationErrors = errors,
            breakDown = report,
            duration = Duration(startTime, endTime)
        )
    }

    private fun findEntry(topic: String, entries: List<EntryWrapper>): Pair<String, EntryWrapper?> {
        // Entries arrive sorted by offset, so this picks the highest-offset message on the topic.
        val entry = entries.lastOrNull { it.message.topic == topic }
        return topic to entry
    }

    private fun findResult(topic: String, entries: List<EntryWrapper>, errors: List<String>): MessageInfo? {
        val (_, entry) = findEntry(topic, entries)
        return if (entry == null) null else {
            // A tag takes precedence; otherwise every error mentioning the topic is joined by
            // newlines, and a blank result becomes null rather than an empty description.
            val desc = entry.tag ?: errors.filter { it.contains(entry.message.topic) }.joinToString("\n").trim().ifEmpty { null }
            MessageInfo(topic = topic, messageSent = MessageSent(entry.message, desc), skipped = false)
        }
    }

    private fun injectCorrelationId(json: String, id: Int): String {
        val mapper = ObjectMapper().registerKotlinModule()
        // The scenario must be a JSON object with an object under "headers"; a missing headers
        // field yields a missing node, and the cast then throws.
        val root = mapper.readTree(json) as ObjectNode
        (root.path("headers") as ObjectNode).put(correlationHeader, id)
        return mapper.writeValueAsString(root)
    }

    private fun isNotCreateScenario(): Boolean = !operationName().startsWith("create")

    private fun randomDigits(count: Int = 7): Int {
        if (count < 1) throw IllegalArgumentException("Number length must be at least 1")
        // For the default 7 digits, min = 1,000,000 and max = 9,999,999; max + 1 is passed because
        // the upper bound of nextInt is exclusive.
        val min = 10.0.pow(count - 1).toInt()
        val max = 10.0.pow(count).toInt() - 1
        return Random.nextInt(min, max + 1)
    }

    private fun triggerRequest(mock: EmbeddedKafkaMock, exampleWriter: ExampleWriter, correlationId: Int): TriggerResult {
        // An empty scenario sends nothing and reports an empty trigger result.
        if (scenario.isEmpty()) return TriggerResult(emptyList())
        val withId = injectCorrelationId(scenario, correlationId)
        val triggerRequest = exampleWriter.buildRequest(requestTopic, withId)
        return mock.trigger(requestTopic, listOf(triggerRequest))
    }

    private fun setExpectations(mock: EmbeddedKafkaMock, correlation: Map<String, String>) {
        val items = listOf(
            Expectation(requestTopic, 1, correlation),
            Expectation(responseTopic, 1, correlation)
        )
        val notification = workflow.events[responseTopic]
        // The notification expectation is created without a correlation map, unlike the request
        // and response expectations.
        val notificationExpectation = if (notification != null) listOf(Expectation(notification, 1)) else emptyList()
        mock.setExpectations(items + notificationExpectation)
    }
}
