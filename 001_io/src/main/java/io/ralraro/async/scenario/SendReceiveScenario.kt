/*
 * Builds send/receive contract-test scenarios from JSON example files. Each example names one
 * message to publish and zero or more messages expected on subscribe topics. Each `from` overload
 * decodes the file with kotlinx serialization and returns a FailureScenario when decoding fails.
 * Depending on the overload, it then checks the payloads, and in one overload the correlation ids,
 * against channel or operation patterns. All paths end in createScenario, which turns payloads
 * into strings, resolves lookups in the publish payload only, and wraps each message in a
 * KafkaMessage.
 */
package io.ralraro.async.scenario

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.models.KafkaMessage
import io.ralraro.async.models.MessageData
import io.ralraro.async.models.MessageValue
import io.ralraro.async.models.RequestReplyExternalisedExample
import io.ralraro.async.patterns.ChannelPattern
import io.ralraro.async.test.AsyncContractTest
import io.ralraro.async.test.SendReceiveContractTest
import io.ralraro.async.utils.newLine
import io.ralraro.async.v3.spec.AsyncAction
import io.ralraro.async.v3.spec.AsyncOperationPattern
import io.ralraro.async.v3.spec.checkIfValidPayload
import io.ralraro.async.v3.spec.correlationIdFrom
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.pattern.parsedValue
import io.ralraro.core.value.Value
import io.ralraro.kafka.test.Store
import io.ralraro.test.ExampleProcessor
import io.ralraro.test.SubstitutionType
import java.io.File
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * isPartial is true only when the third `from` overload loads a file whose sole top-level key is
 * "partial".
 */
data class SendReceiveScenario(
    val specificationName: String,
    val exampleName: String,
    val sendMessage: KafkaMessage,
    val receiveMessages: List<KafkaMessage>,
    val isPartial: Boolean = false
) : AsyncScenario() {
    override fun generateTests(store: Store?): List<AsyncContractTest> {
        // Each scenario yields exactly one test, and the store is passed through even when it is
        // null.
        return listOf(SendReceiveContractTest(specificationName, exampleName, sendMessage, receiveMessages, store, isPartial))
    }

    override fun topics(): List<String> {
        // Receive topics come first and the send topic last; duplicates are kept, so a topic used
        // on both sides appears twice.
        return this.receiveMessages.map {
            it.topic
        } + this.sendMessage.topic
    }

    companion object {
        /**
         * This overload does no payload validation. A decode failure becomes a FailureScenario
         * named after the file instead of an exception. The third overload also calls it as its
         * last step, which reads the file a second time.
         */
        fun from(exampleFile: File, specificationName: String): AsyncScenario {
            val example = exampleFile.readText()

            val externalisedExample: RequestReplyExternalisedExample = try {
                Json.decodeFromString(example)
            } catch (e: Exception) {
                val message = "The external example is not in the correct format. Please see if there are any missing or incorrect keys."
                return FailureScenario(specificationName, exampleFile.nameWithoutExtension, message)
            }

            // A name given inside the JSON takes precedence over the file name.
            val exampleName = externalisedExample.name ?: exampleFile.nameWithoutExtension

            return createScenario(externalisedExample, specificationName, exampleName, false)
        }


        /**
         * Returns normally only when the payload parses and matches the message pattern of the
         * given operation ("publish" or "subscribe") on the topic. A missing channel, a missing
         * operation, a parse error or a mismatch each throws ContractException.
         */
        private fun validateExamplePayload(
            channelPatterns: Map<String, ChannelPattern>,
            name: String,
            topic: String,
            payload: String,
            resolver: Resolver,
            operation: String
        ) {
            // For name "order" and topic "t" this gives "example with name: order for topic: t";
            // for a blank name it gives "example for topic: t".
            val descriptor = "example" + (if (name.isNotBlank()) " with name: $name " else " ") +
                    "for topic: $topic"

            val channelPattern = channelPatterns[topic] 
                ?: throw ContractException("No pattern found for $descriptor")

            // A channel without operation patterns, or without this operation, gets the same
            // message as a missing channel.
            val messagePattern = channelPattern.operationPatterns
                ?.get(operation)
                ?.messagePattern 
                ?: throw ContractException("No pattern found for $descriptor")

            val messageData = MessageData(payload)
            val valueExpression: MessageValue = try {
                // Any Throwable from parsing is rewrapped, so callers only ever see
                // ContractException from this method.
                messagePattern.parse(messageData, resolver)
            } catch (e: Throwable) {
                throw ContractException(
                    "Error while loading the $descriptor:${newLine} " +
                            "Some error occurred while parsing the $descriptor: ${e.message}"
                )
            }

            // breadCrumb(topic) adds the topic to the failure report so the reader can locate the
            // mismatch.
            val matchResult = messagePattern.matches(valueExpression, resolver).breadCrumb(topic)
            if (matchResult is Result.Failure) throw ContractException(
                "Error while loading the $descriptor:${newLine} " +
                        "The $descriptor is invalid: ${newLine}${matchResult.reportString()}$newLine"
            )
        }

        /**
         * Payload validation errors propagate as ContractException, while decode errors still
         * become a FailureScenario. Validation runs before the scenario is built, so an invalid
         * payload produces no scenario at all.
         */
        fun from(exampleFile: File, specificationName: String, channelPatterns: Map<String, ChannelPattern> = mapOf(), resolver: Resolver): AsyncScenario {
            val example = exampleFile.readText()
            
            val externalisedExample: RequestReplyExternalisedExample = try {
                Json.decodeFromString(example)
            } catch (e: Exception) {
                val message =
                    "The external example is not in the correct format. Please see if there are any missing or incorrect keys."
                return FailureScenario(specificationName, exampleFile.nameWithoutExtension, message)
            }

            // Validate publish payload
            val publishTopic = externalisedExample.publish.topic
            // Encoding a JSON string element yields quoted text, and removeSurrounding strips the
            // outer quotes. For example, "abc" encodes to "\"abc\"" and becomes abc. Objects start
            // with "{" and are left unchanged.
            val publishPayload = Json.encodeToString<JsonElement>(externalisedExample.publish.payload).removeSurrounding("\"")
            // A missing name is passed as "", so the descriptor leaves the name out.
            validateExamplePayload(channelPatterns, externalisedExample.name ?: "", publishTopic, publishPayload, resolver, "publish")

            // Validate subscribe payloads
            externalisedExample.subscribe.forEach { subscribeMessage ->
                val subscribeTopic = subscribeMessage.topic
                val subscribePayload = Json.encodeToString<JsonElement>(subscribeMessage.payload).removeSurrounding("\"")
                validateExamplePayload(channelPatterns, externalisedExample.name ?: "", subscribeTopic, subscribePayload, resolver, "subscribe")
            }

            val exampleName = externalisedExample.name ?: exampleFile.nameWithoutExtension

            return createScenario(externalisedExample, specificationName, exampleName, false)
        }

        /**
         * Only string primitives lose their quotes: "hi" becomes hi, 42 stays 42, and objects and
         * arrays stay as JSON text.
         */
        private fun serializePayload(payload: JsonElement): String {
            return when {
                payload is JsonPrimitive && payload.isString ->
                    Json.encodeToString<JsonPrimitive>(payload).removeSurrounding("\"")
                else ->
                    Json.encodeToString<JsonElement>(payload)
            }
        }

        private fun createScenario(
            externalisedExample: RequestReplyExternalisedExample,
            specificationName: String,
            exampleName: String,
            partial: Boolean
        ): SendReceiveScenario {
            val sendPayload = serializePayload(externalisedExample.publish.payload)
            // Only the send payload goes through ExampleProcessor.resolve with the lookup adapter;
            // receive payloads are kept exactly as written in the example.
            val resolvedSendPayload =
                ExampleProcessor.resolve(parsedValue(sendPayload), LookupPatternIfNotExists(ExampleProcessor)).toStringLiteral()
            val sendMessage =
                KafkaMessage(externalisedExample.publish.topic, resolvedSendPayload, externalisedExample.publish.headersAsJsonString())
            val receiveMessages = externalisedExample.subscribe.map { subscribe ->
                val receivePayload = Json.encodeToString<JsonElement>(subscribe.payload).removeSurrounding("\"")

                KafkaMessage(subscribe.topic, receivePayload, subscribe.headersAsJsonString())
            }
            return SendReceiveScenario(specificationName, exampleName, sendMessage, receiveMessages, partial)
        }

        private fun isPartialExample(example: String): Boolean {
            return try {
                val json = parsedJSONObject(example).jsonObject
                // The three conditions together mean exactly one key, named "partial". For
                // example, {"partial": {...}} gives true, {"partial": {...}, "name": "x"} gives
                // false, and unparseable text gives false.
                json.keys.size <= 1 && json.keys.isNotEmpty() && json.keys.single() == "partial"
            } catch (e: Exception) {
                false
            }
        }

        /**
         * Partial examples skip all validation and produce a scenario with isPartial set to true.
         * Full examples have their payloads and headers validated, and their correlation ids
         * compared, before delegating to the two-argument overload.
         */
        fun from(
            exampleFile: File,
            specificationName: String,
            asyncOperationPatterns: List<AsyncOperationPattern>,
            resolver: Resolver
        ): AsyncScenario {
            val example = exampleFile.readText()

            val message =
                "The external example ${exampleFile.name} is not in the correct format. Please see if there are any missing or incorrect keys."

            if (isPartialExample(example)) {
                // Jackson reads the file into a map and re-serialises only the value under
                // "partial", so kotlinx can decode that value as a
                // RequestReplyExternalisedExample. getValue cannot miss the key because
                // isPartialExample already confirmed it exists.
                val parsedExample = ObjectMapper().readValue(example, Map::class.java) as Map<String, Any?>

                val partial = parsedExample.getValue("partial")

                val jsonPartial = ObjectMapper().writeValueAsString(partial)

                val partialExample = try {
                    Json.decodeFromString<RequestReplyExternalisedExample>(jsonPartial)
                } catch (e: Exception) {
                    logger.log("$message${newLine}${e.message}")
                    return FailureScenario(specificationName, exampleFile.nameWithoutExtension, message)
                }

                val exampleName = partialExample.name ?: exampleFile.nameWithoutExtension

                return createScenario(partialExample, specificationName, exampleName, true)
            }

            logger.log("Loading expectation from ${exampleFile.name}")

            val externalisedExample: RequestReplyExternalisedExample = try {
                Json.decodeFromString(example)
            } catch (e: Exception) {
                logger.log("$message${newLine}${e.message}")
                return FailureScenario(specificationName, exampleFile.nameWithoutExtension, message)
            }

            // Validate publish payload
            val publishTopic = externalisedExample.publish.topic
            val publishPayload =
                Json.encodeToString<JsonElement>(externalisedExample.publish.payload).removeSurrounding("\"")
            // The published message is checked against RECEIVE operations and each subscribe
            // message against SEND operations, with headers included in the check.
            asyncOperationPatterns.checkIfValidPayload(publishTopic, publishPayload,
                externalisedExample.publish.headersAsJsonString(), AsyncAction.RECEIVE, resolver, exampleFile.name)

            // Validate subscribe payloads
            externalisedExample.subscribe.forEach { subscribeMessage ->
                val subscribeTopic = subscribeMessage.topic
                val subscribePayload =
                    Json.encodeToString<JsonElement>(subscribeMessage.payload).removeSurrounding("\"")
                asyncOperationPatterns.checkIfValidPayload(subscribeTopic, subscribePayload,
                    subscribeMessage.headersAsJsonString(), AsyncAction.SEND, resolver, exampleFile.name)
            }

            // Validate correlation id between request and response
            val operationPattern =
                asyncOperationPatterns.first { it.channel == publishTopic && it.action == AsyncAction.RECEIVE }
            val requestCorrelationId =
                correlationIdFrom(externalisedExample.publish.headers, operationPattern.correlationIdLocation)
            externalisedExample.subscribe.forEach { subscribeMessage ->
                val response = asyncOperationPatterns.firstOrNull { it.replyChannel == subscribeMessage.topic }
                if (response != null) {
                    val responseCorrelationId =
                        correlationIdFrom(subscribeMessage.headers, response.replyCorrelationIdLocation)
                    // If the request header holds "abc" and the response holds "xyz", the error is
                    // logged and thrown. This aborts loading instead of returning a
                    // FailureScenario.
                    if (requestCorrelationId != responseCorrelationId) {
                        val correlationIdError = "Correlation id mismatch between request and response in the example '${exampleFile.name}'. Request contains '$requestCorrelationId' whereas Response contains '$responseCorrelationId' as the correlation id."
                        logger.log("Error: $correlationIdError")
                        throw ContractException(correlationIdError)
                    }
                }
            }

            // The file is read and decoded again here, producing a non-partial scenario.
            return from(exampleFile, specificationName)
        }
    }
}

/**
 * Adapts ExampleProcessor to the function type that resolve expects, forwarding each lookup key
 * and substitution type unchanged.
 */
internal class LookupPatternIfNotExists(private val processor: ExampleProcessor) : (String, SubstitutionType) -> Value {
    override fun invoke(lookupKey: String, substitutionType: SubstitutionType): Value {
        return processor.ifNotExitsToLookupPattern(lookupKey, substitutionType)
    }
}
