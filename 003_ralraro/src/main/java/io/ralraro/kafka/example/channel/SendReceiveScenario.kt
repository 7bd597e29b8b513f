/*
 * Turns an example file into a scenario made of one message to send and a list of expected reply
 * messages. Each loader reads the file and decodes it into an ExampleFile. Some loaders then check
 * the payloads and correlation headers against channel patterns. All loaders end in buildScenario,
 * which builds the KafkaMessage objects. If the file cannot be decoded into an ExampleFile, the
 * loaders return a FailureScenario; pattern or correlation mismatches throw ContractException
 * instead. createExamples then wraps the scenario as a single KafkaMessageScenario test.
 */
package io.ralraro.kafka.example.channel

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.pattern.parsedValue
import io.ralraro.kafka.async.model.AsyncOperationPattern
import io.ralraro.kafka.async.model.ChannelAction
import io.ralraro.kafka.async.model.headerValue
import io.ralraro.kafka.async.model.validateAction
import io.ralraro.kafka.avro.pattern.AvroPattern
import io.ralraro.kafka.avro.pattern.ChannelPattern
import io.ralraro.kafka.example.ExampleFile
import io.ralraro.kafka.example.KafkaMessage
import io.ralraro.kafka.example.MessageRef
import io.ralraro.kafka.exchange.KafkaMessageScenario
import io.ralraro.kafka.exchange.AsyncContractTest
import io.ralraro.kafka.outcome.ExampleWriter
import io.ralraro.kafka.overlay.lineSeparator
import io.ralraro.test.ExampleProcessor
import java.io.File
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * buildScenario passes only the first five values, so scenarios loaded from files keep
 * isOnlyReceiveScenario false and resolver null.
 */
data class SendReceiveScenario(
    val specificationName: String,
    val exampleName: String,
    val sendMessage: KafkaMessage,
    val receiveMessages: List<KafkaMessage>,
    val isPartial: Boolean = false,
    val isOnlyReceiveScenario: Boolean = false,
    val resolver: Resolver? = null
) : ExampleProvider() {
    /**
     * Always returns exactly one test, and passes the writer through even when it is null.
     */
    override fun createExamples(writer: ExampleWriter?): List<AsyncContractTest> {
        return listOf(
            KafkaMessageScenario(
                specificationName,
                exampleName,
                sendMessage,
                receiveMessages,
                writer,
                isPartial,
                isOnlyReceiveScenario,
                resolver
            )
        )
    }

    companion object {
        /**
         * Runs no pattern validation. asyncPatterns only decides which messages are marked as
         * Avro, and with the default empty list no message is marked.
         */
        fun loadExternalExample(
            file: File,
            specificationName: String,
            asyncPatterns: List<AsyncOperationPattern> = emptyList()
        ): ExampleProvider {
            val fileText = file.readText()
            // Any decoding error is swallowed and turned into a FailureScenario with a generic
            // message; the exception text is not kept.
            val exampleFile = try {
                Json.decodeFromString<ExampleFile>(fileText)
            } catch (e: Exception) {
                return FailureScenario(
                    specificationName,
                    file.nameWithoutExtension,
                    "The external example is not in the correct format. " +
                            "Please see if there are any missing or incorrect keys."
                )
            }
            // A file named order-created.json with no "name" key gives the scenario name
            // order-created.
            val name = exampleFile.name ?: file.nameWithoutExtension
            return buildScenario(exampleFile, specificationName, name, false, asyncPatterns)
        }

        /**
         * The order is: partial check, decode, validate the request, validate the replies, check
         * correlation ids, then reload the file. Each failed check throws before any scenario is
         * built.
         */
        fun loadExpectation(
            file: File,
            specificationName: String,
            asyncPatterns: List<AsyncOperationPattern>,
            resolver: Resolver
        ): ExampleProvider {
            val fileText = file.readText()
            val errorMessage = "The external example ${file.name} is not in the correct format. " +
                    "Please see if there are any missing or incorrect keys."
            val failureScenario = FailureScenario(
                specificationName,
                file.nameWithoutExtension,
                errorMessage
            )
            // A partial example skips action validation and the correlation check and gives a
            // scenario with isPartial set to true.
            if (isPartialExample(fileText)) {
                val json = ObjectMapper().readValue(fileText, Map::class.java)
                // getValue would throw if the key were missing, but isPartialExample has already
                // confirmed that "partial" is the only key. The inner value is re-serialised so it
                // can be decoded as a normal ExampleFile.
                val text = ObjectMapper().writeValueAsString((json as Map<String, Any?>).getValue("partial"))
                val exampleFile = try {
                    Json.decodeFromString<ExampleFile>(text)
                } catch (e: Exception) {
                    logger.log(errorMessage + lineSeparator + e.message)
                    return failureScenario
                }
                val name = exampleFile.name ?: file.nameWithoutExtension
                return buildScenario(exampleFile, specificationName, name, true, asyncPatterns)
            }
            logger.log("Loading expectation from ${file.name}")
            val exampleFile = try {
                Json.decodeFromString<ExampleFile>(fileText)
            } catch (e: Exception) {
                logger.log(errorMessage + lineSeparator + e.message)
                return failureScenario
            }

            val requestChannelName = exampleFile.message.topic
            // The payload is encoded as JSON text and its outer quotes are stripped only when the
            // whole text is a quoted string. So a string payload "abc" becomes abc, while an
            // object stays {...}. The request is checked as a RECEIVE action on its topic.
            exampleFile.message.let { message ->
                validateAction(
                    asyncPatterns,
                    requestChannelName,
                    Json.encodeToString(message.payload).removeSurrounding("\""),
                    message.headers,
                    ChannelAction.RECEIVE,
                    resolver,
                    file.name
                )
            }

            // Every reply message is checked as a SEND action on its own topic.
            exampleFile.messages.forEach { message ->
                validateAction(
                    asyncPatterns,
                    message.topic,
                    Json.encodeToString(message.payload).removeSurrounding("\""),
                    message.headers,
                    ChannelAction.SEND,
                    resolver,
                    file.name
                )
            }

            // Takes the first RECEIVE operation on the request topic. If there is none, the method
            // throws here even though validation above has passed.
            val receiveOperationPattern =
                asyncPatterns.firstOrNull { operation -> operation.channel == requestChannelName && operation.action == ChannelAction.RECEIVE }
                    ?: throw ContractException("No AsyncOperation Pattern found for correlationId allocation")

            val requestCorrelationId = headerValue(
                exampleFile.message.correlationHeaders,
                receiveOperationPattern.correlationIdLocation
            )

            // Only replies whose topic is some operation's replyChannel are compared. Replies on
            // other topics skip the correlation check.
            exampleFile.messages.forEach { message ->
                val replyOperationPattern =
                    asyncPatterns.firstOrNull { operation -> operation.replyChannel == message.topic }
                if (replyOperationPattern != null) {
                    val responseCorrelationId = headerValue(
                        message.correlationHeaders,
                        replyOperationPattern.replyCorrelationIdLocation
                    )
                    if (requestCorrelationId != responseCorrelationId) {
                        val message =
                            "Correlation id mismatch between request and response in the example '${file.name}'. " +
                                    "Request contains '${requestCorrelationId}' whereas Response contains '$responseCorrelationId' as the correlation id."
                        logger.log("Error: $message")
                        throw ContractException(message)
                    }
                }
            }

            // After every check passes, the file is read and decoded a second time by
            // loadExternalExample, which yields a non-partial scenario with Avro flags taken from
            // asyncPatterns.
            return loadExternalExample(file, specificationName, asyncPatterns)
        }

        /**
         * Validates against a ChannelPattern map keyed by topic: the request under "publish" and
         * each reply under "subscribe". It builds with an empty pattern list, so no message is
         * marked as Avro.
         */
        fun loadExampleWithMessages(
            file: File,
            specificationName: String,
            patterns: Map<String, ChannelPattern> = emptyMap(),
            resolver: Resolver
        ): ExampleProvider {
            val fileText = file.readText()
            val exampleFile = try {
                Json.decodeFromString<ExampleFile>(fileText)
            } catch (e: Exception) {
                return FailureScenario(
                    specificationName,
                    file.nameWithoutExtension,
                    "The external example is not in the correct format. " +
                            "Please see if there are any missing or incorrect keys."
                )
            }
            val inputTopic = exampleFile.message.topic
            verifyPatterns(
                patterns,
                Json.encodeToString(exampleFile.message.payload).removeSurrounding("\""),
                inputTopic,
                resolver,
                "publish",
                exampleFile.name ?: ""
            )
            exampleFile.messages.forEach { message ->
                verifyPatterns(
                    patterns,
                    Json.encodeToString(message.payload).removeSurrounding("\""),
                    message.topic,
                    resolver,
                    "subscribe",
                    exampleFile.name ?: ""
                )
            }
            val name = exampleFile.name ?: file.nameWithoutExtension
            return buildScenario(exampleFile, specificationName, name, false, emptyList())
        }

        /**
         * A string primitive is encoded and then unquoted, while every other element stays raw
         * JSON. For example, "42" as a string gives 42, the number 42 gives 42, and an object
         * gives {"a":1}.
         */
        private fun serializeJsonValue(value: JsonElement): String {
            if (value is JsonPrimitive && value.isString) {
                return Json.encodeToString(value).removeSurrounding("\"")
            }
            return Json.encodeToString(value)
        }

        private fun verifyPatterns(
            patterns: Map<String, ChannelPattern>,
            payloadText: String,
            inputTopic: String,
            resolver: Resolver,
            operationName: String,
            exampleName: String
        ) {
            // With an empty name and topic orders this gives "example for topic: orders". With the
            // name n1 it gives "example with name: n1 for topic: orders".
            val uniqueExampleId =
                "example${if (exampleName.isNotBlank()) " with name: $exampleName " else " "}for topic: $inputTopic"
            // An unknown topic, a missing operation and a missing pattern all throw the same "No
            // pattern found" error.
            val operationPattern = patterns[inputTopic]?.operationPatterns?.get(operationName)?.pattern
                ?: throw ContractException("No pattern found for $uniqueExampleId")
            val messageRef = MessageRef(payloadText)
            // Any Throwable from parsing is rethrown as a ContractException that keeps the
            // original message.
            val exampleValue = try {
                operationPattern.parseValues(messageRef, resolver)
            } catch (e: Throwable) {
                val message =
                    "Some error occurred while parsing the $uniqueExampleId: ${e.message}"
                throw ContractException("Error while loading the $uniqueExampleId:${lineSeparator} $message")
            }
            // breadCrumb prefixes the failure path with the topic, so the report shows where the
            // mismatch occurred.
            val result = operationPattern.matchValues(exampleValue, resolver).breadCrumb(inputTopic)
            if (result is Result.Failure) {
                val message =
                    "The $uniqueExampleId is invalid: ${lineSeparator}${result.reportString()}${lineSeparator}"
                throw ContractException("Error while loading the $uniqueExampleId:${lineSeparator} $message")
            }
        }

        // A partial example wraps the whole example in a single "partial" key
        private fun isPartialExample(fileText: String): Boolean {
            return try {
                val map = parsedJSONObject(fileText).jsonObject
                // This is true only when the object has exactly one key and that key is "partial".
                // Text that does not parse as a JSON object gives false, so it is loaded as a full
                // example.
                map.keys.size <= 1 && map.keys.isNotEmpty() && map.keys.single() == "partial"
            } catch (e: Exception) {
                false
            }
        }

        private fun buildScenario(
            exampleFile: ExampleFile,
            specificationName: String,
            name: String,
            partial: Boolean,
            asyncPatterns: List<AsyncOperationPattern>
        ): SendReceiveScenario {
            // Only the request payload is resolved through ExampleProcessor and rendered with
            // toStringLiteral. Reply payloads are only encoded and unquoted.
            val resolvedMessage = ExampleProcessor.resolve(
                parsedValue(serializeJsonValue(exampleFile.message.payload)),
                LookupPatternIfNotExists(ExampleProcessor)
            )

            // The Avro flag and schema come from the payloadPattern of the first RECEIVE operation
            // on the request topic. With no match, the flag is false and the schema is null.
            val inputMessagePattern =
                asyncPatterns.find { it.channel == exampleFile.message.topic && it.action == ChannelAction.RECEIVE }
            val sendMessage = KafkaMessage(
                exampleFile.message.topic,
                resolvedMessage.toStringLiteral(),
                exampleFile.message.headers,
                inputMessagePattern?.messagePattern?.payloadPattern is AvroPattern,
                (inputMessagePattern?.messagePattern?.payloadPattern as? AvroPattern)?.schema
            )
            // Each reply takes its Avro flag and schema from the first operation whose
            // replyChannel equals the reply topic.
            val receiveMessages = exampleFile.messages.map {
                val replyMessagePattern =
                    asyncPatterns.find { operation -> operation.replyChannel == it.topic }?.replyMessagePattern?.payloadPattern
                KafkaMessage(
                    it.topic,
                    Json.encodeToString(it.payload).removeSurrounding("\""),
                    it.headers,
                    replyMessagePattern is AvroPattern,
                    (replyMessagePattern as? AvroPattern)?.schema
                )
            }
            return SendReceiveScenario(specificationName, name, sendMessage, receiveMessages, partial)
        }
    }

    // Scenarios of a workflow run in the order of their example names ("[1] ...", "[2] ...")
    fun getSortKey(): String = exampleName

    /**
     * Lists the reply topics first and the send topic last, and keeps duplicates.
     */
    override val topicNames: List<String>
        get() {
            return receiveMessages.map { it.topic } + sendMessage.topic
        }
}
