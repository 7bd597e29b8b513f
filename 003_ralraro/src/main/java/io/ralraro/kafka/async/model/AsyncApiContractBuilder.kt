/*
 * Turns an AsyncAPI 3.0 YAML document into an AsyncFeatureV3 that holds test scenarios, a Resolver
 * and one pattern per operation and message. The factory methods apply an overlay, normalize the
 * YAML and map it onto the AsyncAPI model. build() then parses the component schemas into named
 * patterns for the Resolver, reads the channels and operations, checks each operation's message
 * refs against its channels, and converts each operation into an AsyncOperationPattern with
 * payload, header, correlation and example data. Payloads may be inline JSON schemas, XSD
 * references or Avro references read from a file or fetched from a URL. Scenarios come from
 * example files, from inline message examples or, when neither gives any, from generated values,
 * and parameter sets expand channel placeholders in both operations and scenarios.
 */
package io.ralraro.kafka.async.model

import com.asyncapi.schemas.asyncapi.AsyncAPISchema
import com.asyncapi.schemas.asyncapi.Reference
import com.asyncapi.schemas.asyncapi.multiformat.MultiFormatSchema
import com.asyncapi.v3._0_0.model.AsyncAPI
import com.asyncapi.v3._0_0.model.channel.Channel
import com.asyncapi.v3._0_0.model.channel.message.CorrelationId
import com.asyncapi.v3._0_0.model.channel.message.Message
import com.asyncapi.v3._0_0.model.component.Components
import com.asyncapi.v3._0_0.model.operation.Operation
import com.asyncapi.v3._0_0.model.operation.reply.OperationReply
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ralraro.conversions.OpenApiSpecification
import io.ralraro.core.Resolver
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.AnythingPattern
import io.ralraro.core.pattern.BooleanPattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.EmptyStringPattern
import io.ralraro.core.pattern.EnumPattern
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.IgnoreUnexpectedKeys
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.NumberPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.pattern.parsedValue
import io.ralraro.core.pattern.toJSONObjectPattern
import io.ralraro.core.utilities.Utilities
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.kafka.asyncapi.conversion.AsyncExample
import io.ralraro.kafka.asyncapi.conversion.SchemaUtils
import io.ralraro.kafka.asyncapi.conversion.YamlNormalizer
import io.ralraro.kafka.async.scenarios.feature.AsyncFeatureV3
import io.ralraro.kafka.avro.pattern.AvroPattern
import io.ralraro.kafka.avro.pattern.MessagePattern
import io.ralraro.kafka.example.KafkaMessage
import io.ralraro.kafka.example.MessageExample
import io.ralraro.kafka.example.OperationType
import io.ralraro.kafka.example.channel.SendReceiveScenario
import io.ralraro.kafka.overlay.lineSeparator
import io.ralraro.kafka.runner.context.Workflow
import io.ralraro.kafka.xsd.XsdPattern
import io.ralraro.kafka.xsd.XsdPatternLoader
import kotlinx.coroutines.runBlocking
import org.apache.avro.Schema
import org.apache.avro.SchemaParser
import java.io.File

/**
 * specPath names the scenarios and is the base for relative XSD and Avro paths. Each map in
 * parameterSets is one template whose entries replace "{key}" placeholders in channels, topics,
 * headers and payloads.
 */
class AsyncApiContractBuilder(
    private val asyncApi: AsyncAPI,
    private val specPath: String,
    private val parameterSets: List<Map<String, String>> = emptyList()
) {
    /**
     * Both entry points run the raw text through OpenApiSpecification.applyOverlay before parsing,
     * so overlay changes are already in the model that build() reads.
     */
    companion object Factory {
        /**
         * Builds from text alone, with a blank specPath and no parameter sets, so no template
         * expansion happens.
         */
        fun fromText(text: String, overlay: String = ""): AsyncApiContractBuilder {
            val modifiedContent = OpenApiSpecification.applyOverlay(text, overlay)
            return AsyncApiContractBuilder(parseYaml(modifiedContent), "")
        }

        /**
         * Reads the spec from disk and keeps its path, so later steps can resolve relative XSD and
         * Avro references and name scenarios after the file.
         */
        fun fromFile(path: String, overlay: String = "", parameterSets: List<Map<String, String>> = emptyList()): AsyncApiContractBuilder {
            val modifiedContent = OpenApiSpecification.applyOverlay(File(path).readText(), overlay)
            return AsyncApiContractBuilder(parseYaml(modifiedContent), path, parameterSets)
        }

        /**
         * The text passes through YamlNormalizer before Jackson maps it onto the AsyncAPI model.
         * The NON_NULL setting only affects serialization, not this read.
         */
        private fun parseYaml(text: String): AsyncAPI {
            try {
                return ObjectMapper(YAMLFactory()).setSerializationInclusion(JsonInclude.Include.NON_NULL).readValue<AsyncAPI>(
                    YamlNormalizer.normalizeYaml(text),
                    AsyncAPI::class.java
                )
            } catch (e: Exception) {
                // Any parse failure, including text that is valid YAML but not an AsyncAPI
                // document, ends up as this ContractException with the underlying message
                // attached.
                throw ContractException("Ignoring provided spec as it is not an async api spec: ${e.message}")
            }
        }
    }

    /**
     * The order of steps matters. Schemas are parsed first so the Resolver can serve the "(Name)"
     * keys that DeferredPattern references use. Channels must exist before operations can be
     * matched to them, and validation runs before patterns are built, so a bad message ref stops
     * the build early.
     */
    fun build(): AsyncFeatureV3 {
        // Starts with an empty visited set, because each component schema is parsed on its own.
        val schemas = parseSchemas(asyncApi.components, emptySet())
        val resolver = createResolver(schemas)
        
        // Build maps between operations and channels
        val asyncChannels = parseChannels()
        // Needs the channel list to turn each operation's channel reference into a channel
        // address.
        val asyncOperations = parseOperations(asyncChannels)
        // Throws on the first operation whose request or reply message ref is not declared on its
        // channel.
        validateOperations(asyncOperations, asyncChannels)
        
        // Process channel-based operations
        val asyncOperationPatterns = expandTemplates(
            buildChannelOperations(asyncOperations, asyncChannels),
            parameterSets
        )
        
        // Create scenarios
        val scenarios = createScenarios(asyncOperationPatterns, resolver)
        
        // With a workflow file, scenarios follow its topic order and lose the "[...]" prefix of their example names
        val workflowFilePath = System.getProperty("WORKFLOW_FILEPATH") ?: ""
        // If WORKFLOW_FILEPATH is unset or blank, scenarios keep their creation order. Otherwise
        // each topic in the workflow order pulls in the sorted scenarios that use it: a scenario
        // on two listed topics appears twice, and one on no listed topic is dropped.
        // substringAfter returns the whole name when there is no "]", so "[a] order created"
        // becomes "order created" while "order created" stays as it is.
        val finalScenarios = when {
            workflowFilePath.isBlank() -> scenarios
            else -> Workflow.WorkflowLoader.load(workflowFilePath, parameterSets).topicOrder.flatMap { topic ->
                scenarios.sortedWith(BySortKey())
                    .filter { scenario ->
                        scenario.topicNames.contains(topic)
                    }.map { scenario ->
                        scenario.copy(
                            exampleName = scenario.exampleName.substringAfter("]").trim()
                        )
                    }
            }
        }
        
        // The operation patterns passed here are the template-expanded ones, so their channels
        // match the expanded scenario topics.
        return AsyncFeatureV3(
            scenarios = finalScenarios,
            resolver = resolver,
            asyncOperationPatterns = asyncOperationPatterns
        )
    }

    /**
     * Expands every operation once per template entry by substituting the entry's {key} placeholder
     * with its value in the channels and example channels.
     */
    private fun expandTemplates(
        operations: List<AsyncOperationPattern>,
        templates: List<Map<String, String>>
    ): List<AsyncOperationPattern> {
        // With no templates, the operations pass through unchanged.
        if (templates.isEmpty()) return operations

        // Produces one copy per template entry for each operation. Two one-entry templates and
        // three operations give six patterns. Each copy substitutes only its own key, and
        // normalizePath removes any other placeholder: {env: "dev"} turns "{env}.orders" into
        // "dev.orders", while an empty value gives ".orders", which becomes "orders".
        return templates.flatMap { template ->
            operations.flatMap { operation ->
                template.map { (key, value) ->
                    val channel = operation.channel.replace("{$key}", value).normalizePath()
                    // Reply message examples are not rewritten. createScenarios takes the reply
                    // channel from operation.replyChannel rather than from those examples.
                    val replyChannel = operation.replyChannel.replace("{$key}", value).normalizePath()

                    val messageExamples = operation.messageExamples.map { example ->
                        example.copy(channelName = example.channelName.replace("{$key}", value).normalizePath())
                    }
                    operation.copy(
                        channel = channel,
                        replyChannel = replyChannel,
                        messageExamples = messageExamples
                    )
                }
            }
        }
    }

    /**
     * Example: "a.{region}.b" becomes "a..b" and then "a.b", and ".orders." becomes "orders".
     */
    private fun String.normalizePath(): String {
        // Drops leftover {placeholders}, collapses doubled dots and trims leading or trailing dots
        return this.replace(Regex("\\{[^}]*}"), "").replace("..", ".").replace(Regex("^\\.|\\.$"), "")
    }

    /**
     * Uses the same fan-out as expandTemplates, but for finished scenarios. Topics and the
     * Reply-Channel and Request-Channel headers are substituted and normalized. Payloads are only
     * substituted, so dots are left as they are.
     */
    private fun expandScenarios(
        scenarios: List<SendReceiveScenario>,
        templates: List<Map<String, String>>
    ): List<SendReceiveScenario> {
        if (templates.isEmpty()) return scenarios
        return templates.flatMap { template ->
            scenarios.flatMap { scenario ->
                template.map { (key, value) ->
                    val newTopic = scenario.sendMessage.topic.replace("{$key}", value).normalizePath()

                    // The header is rewritten only when it is present. Otherwise the send headers
                    // stay unchanged.
                    val updatedReplyChannel: String? = scenario.sendMessage.headers["Reply-Channel"]?.let { replyChannel ->
                        replyChannel.replace("{$key}", value).normalizePath()
                    }
                    val updatedHeaders = updatedReplyChannel?.let { channel ->
                        scenario.sendMessage.headers + ("Reply-Channel" to channel)
                    } ?: scenario.sendMessage.headers

                    // An empty value removes "{key}." from the payload, so "{env}.orders" becomes
                    // "orders". A non-empty value is substituted as plain text.
                    val updatedSendPayload = if (value.isEmpty()) scenario.sendMessage.payload.replace("{$key}.", "") else scenario.sendMessage.payload.replace("{$key}", value)
                    val updatedSendMessage = scenario.sendMessage.copy(
                        topic = newTopic,
                        payload = updatedSendPayload,
                        headers = updatedHeaders
                    )

                    // The suffix keeps the expanded copies apart. For example, "create order" with
                    // value "eu" becomes "create order | parameter: eu". Copies with an empty
                    // value keep the original name.
                    scenario.copy(
                        exampleName = if (value.isEmpty()) scenario.exampleName else scenario.exampleName + " | parameter: $value",
                        sendMessage = updatedSendMessage,
                        receiveMessages = scenario.receiveMessages.map { message ->
                            val messageTopic = message.topic.replace("{$key}", value).normalizePath()
                            // Reply messages get their topic and Request-Channel header rewritten
                            // in the same way as the send message.
                            val updatedRequestChannel: String? = message.headers["Request-Channel"]?.let { requestChannel ->
                                requestChannel.replace("{$key}", value).normalizePath()
                            }
                            val updatedReceiveHeaders = updatedRequestChannel?.let { channel ->
                                message.headers + ("Request-Channel" to channel)
                            } ?: message.headers
                            // Uses the same payload rule as the send side: an empty value removes
                            // "{key}." and any other value is substituted.
                            val updatedReceivePayload = if (value.isEmpty()) message.payload.replace("{$key}.", "") else message.payload.replace("{$key}", value)
                            message.copy(
                                topic = messageTopic,
                                payload = updatedReceivePayload,
                                headers = updatedReceiveHeaders
                            )
                        }
                    )
                }
            }
        }
    }
    
    /**
     * Combines three scenario sources: example files, inline message examples and, as a fallback,
     * generated messages. Files and inline examples are expanded with the parameter sets. The
     * fallback is built from operations that expandTemplates has already expanded.
     */
    private fun createScenarios(operations: List<AsyncOperationPattern>, resolver: Resolver): List<SendReceiveScenario> {
        
        // Each JSON file under EXAMPLES_DIR is loaded as an expectation against the operations.
        // Only results that are SendReceiveScenario instances are kept.
        val scenariosFromLegacyExamples = findExampleFiles().map { file ->
            SendReceiveScenario.loadExpectation(file, File(specPath).nameWithoutExtension, operations, resolver)
        }.filterIsInstance<SendReceiveScenario>()
        
        val legacyScenarios = expandScenarios(scenariosFromLegacyExamples, parameterSets)

        // A request example takes its operation's action and channel. A reply example is always
        // labelled SEND on the reply channel, so buildExampleScenarios can pair it with a RECEIVE
        // request that has the same example name.
        val asyncExamples = operations.flatMap { operation ->
            val operationExamples = operation.messageExamples.map { example ->
                AsyncExample(
                    name = example.name,
                    channelName = operation.channel,
                    operation = operation.action.toString(),
                    payload = example.payload,
                    headers = example.headers,
                    trigger = operation.trigger,
                    pattern = operation.messagePattern,
                    sideEffectCheck = operation.sideEffectCheck
                )
            } + operation.replyMessageExamples.map { example ->
                AsyncExample(
                    name = example.name,
                    channelName = operation.replyChannel,
                    operation = ChannelAction.SEND.toString(),
                    payload = example.payload,
                    headers = example.headers,
                    trigger = operation.trigger,
                    pattern = operation.replyMessagePattern,
                    sideEffectCheck = operation.sideEffectCheck
                )
            }

            // Grouping happens per operation, so examples are paired only when they belong to the
            // same operation.
            buildExampleScenarios(operationExamples, operations, resolver)
        }

        val scenariosFromExampleSpecs = expandScenarios(asyncExamples, parameterSets)

        // Inline-example scenarios come before file-based ones in the result.
        val scenarios = scenariosFromExampleSpecs.takeIf { it.isNotEmpty() }?.plus(legacyScenarios) ?: legacyScenarios

        // Used only when no example produced a scenario. Each operation then gets one scenario
        // whose request and single reply are generated from the message patterns.
        return scenarios.ifEmpty {
            operations.map { operation -> SendReceiveScenario(
                    specificationName = specPath,
                    exampleName = operation.operationName,
                    sendMessage = operation.channel.toMessageDefinition(
                        messagePattern = operation.messagePattern,
                        resolver = resolver
                    ),
                    receiveMessages = listOf(operation.replyChannel.toMessageDefinition(
                        messagePattern = operation.replyMessagePattern,
                        resolver = resolver
                    ))
                )
            }
        }
    }

    /**
     * Only the exact string "false" turns inline examples off. A missing value or any other value
     * leaves them on.
     */
    private fun isInlineExamplesDisabled(): Boolean {
        val loadInlineExamplesFlag = Utilities.readEnvVarOrProperty("LOAD_INLINE_EXAMPLES", "LOAD_INLINE_EXAMPLES")
        return (loadInlineExamplesFlag == "false")
    }

    /**
     * Groups examples by name. A group with a RECEIVE request and SEND examples becomes a
     * request/reply scenario, and a group with only SEND examples becomes a receive-only scenario.
     * A group with only a RECEIVE example yields null, which mapNotNull drops.
     */
    private fun buildExampleScenarios(
        examples: List<AsyncExample>,
        operations: List<AsyncOperationPattern>,
        resolver: Resolver
    ): List<SendReceiveScenario> {
        if (isInlineExamplesDisabled()) return emptyList()

        return examples.groupBy { example ->
            example.name
        }.mapNotNull { (exampleName, examples) ->
            val receiveKafkaMessage = examples.find { example -> example.operation == OperationType.RECEIVE.toString() }
            val sendExamples = examples.filter { example -> example.operation == OperationType.SEND.toString() }
            // Every example in the group has the group's name, so this logs a single line per
            // group.
            val exampleNames = (sendExamples + listOfNotNull(receiveKafkaMessage)).map { it.name }.distinct()
            exampleNames.forEach {
                logger.log("[Ralraro] Loading expectation from inline example '$it'..")
            }

            when {
                // Correlation ids are checked before the scenario is built, so a mismatch aborts
                // the whole build with a ContractException.
                receiveKafkaMessage != null && sendExamples.isNotEmpty() -> {
                    validateCorrelationIds(operations, receiveKafkaMessage, sendExamples, resolver)
                    val messagePattern = receiveKafkaMessage.pattern?.payloadPattern
                    val specFileName = File(specPath).nameWithoutExtension
                    // An Avro schema is attached only when the request payload pattern is an
                    // AvroPattern; otherwise it is null.
                    val avroSchema = ((messagePattern ?: NullPattern) as? AvroPattern)?.schema
                    // The expected replies leave out any SEND example whose payload is textually
                    // identical to the request payload. Each reply also reuses the request's
                    // sideEffectCheck.
                    SendReceiveScenario(
                        specificationName = specFileName,
                        exampleName = exampleName,
                        sendMessage = KafkaMessage(
                            topic = receiveKafkaMessage.channelName,
                            payload = receiveKafkaMessage.payload,
                            headers = receiveKafkaMessage.headers,
                            avroSchema = avroSchema,
                            sideEffectCheck = receiveKafkaMessage.sideEffectCheck
                        ),
                        receiveMessages = sendExamples.filter { it.payload != receiveKafkaMessage.payload }.map { otherSendExample ->
                            val replyAvroSchema = (otherSendExample.pattern?.payloadPattern ?: NullPattern).let { pattern ->
                                (pattern as? AvroPattern)?.schema
                            }

                            // The reply's Avro schema comes from its own pattern, not from the
                            // request's pattern.
                            KafkaMessage(
                                topic = otherSendExample.channelName,
                                payload = otherSendExample.payload,
                                headers = otherSendExample.headers,
                                avroSchema = replyAvroSchema,
                                sideEffectCheck = receiveKafkaMessage.sideEffectCheck
                            )
                        }
                    )
                }
                // Only the first SEND example is used. Its trigger and message pattern travel with
                // it, and the scenario has no replies and is flagged receive-only.
                receiveKafkaMessage == null && sendExamples.isNotEmpty() -> {
                    val sendExample = sendExamples.first()
                    SendReceiveScenario(
                        specificationName = File(specPath).nameWithoutExtension,
                        exampleName,
                        sendMessage = KafkaMessage(
                            topic = sendExample.channelName,
                            payload = sendExample.payload,
                            headers = sendExample.headers,
                            trigger = sendExample.trigger,
                            messagePattern = sendExample.pattern,
                        ),
                        receiveMessages = emptyList(),
                        isOnlyReceiveScenario = true,
                        resolver = resolver
                    )
                }
                else -> null
            }
        }
    }

    /**
     * The receiver string becomes the topic. Payload and headers are generated from the pattern
     * through the resolver.
     */
    private fun String.toMessageDefinition(
        messagePattern: MessagePattern,
        resolver: Resolver
    ): KafkaMessage {
        val pattern = messagePattern.payloadPattern
        return KafkaMessage(
            topic = this,
            payload = messagePattern.generateValue(resolver),
            headers = messagePattern.generateHeaders(resolver),
            avroSchema = (pattern as? AvroPattern)?.schema
        )
    }

    /**
     * Passes the request example to validateAction as RECEIVE and each reply as SEND. It then
     * requires each reply's correlation id to equal the request's.
     */
    private fun validateCorrelationIds(
        operations: List<AsyncOperationPattern>,
        receiveKafkaMessage: AsyncExample,
        sendExamples: List<AsyncExample>,
        resolver: Resolver,
    ) {
        validateAction(operations, receiveKafkaMessage.channelName, receiveKafkaMessage.payload, receiveKafkaMessage.headers, ChannelAction.RECEIVE, resolver, receiveKafkaMessage.name)

        sendExamples.forEach { example ->
            validateAction(operations, example.channelName, example.payload, example.headers, ChannelAction.SEND, resolver, example.name)
        }

        // The request id is read from the headers, at the correlation location of the first
        // operation that receives on the request channel.
        val requestCorrelationId: String? = headerValue(receiveKafkaMessage.headers, operations.first { it.channel == receiveKafkaMessage.channelName && it.action == ChannelAction.RECEIVE }.correlationIdLocation)

        // A reply on a channel that no operation uses as its replyChannel is not compared. Two
        // absent ids count as equal, but a request id "abc" against an absent reply id is a
        // mismatch.
        sendExamples.forEach { sendExample ->
            operations.find { it.replyChannel == sendExample.channelName }?.let { operation ->
                val correlationId: String? = headerValue(sendExample.headers, operation.replyCorrelationIdLocation)
                if(requestCorrelationId != correlationId) {
                    val errorMessage = lineSeparator + "Correlation id mismatch between request and response in the example '${sendExample.name}'. Request contains '$requestCorrelationId' whereas Response contains '$correlationId' as the correlation id."
                    logger.log("Error: $errorMessage")
                    throw ContractException(errorMessage)
                }
            }
        }
    }

    /**
     * Tries each form in a fixed order: message ref, component schema ref, oneOf, allOf, then
     * type. Because schemaRefPattern throws for an unknown name, any ref that is not a message ref
     * must name a component schema.
     */
    private fun parseSchema(schema: AsyncAPISchema, visitedSchemas: Set<AsyncAPISchema>): Pattern {
        return parseMessageRef(schema.ref, visitedSchemas)
            ?: schemaRefPattern(schema.ref)
            ?: parseOneOf(schema.oneOf, visitedSchemas)
            ?: parseAllOf(schema, visitedSchemas)
            ?: parseTypedSchema(schema, visitedSchemas)
    }

    /**
     * EmptyStringPattern is reached only when the Reference carries a null ref.
     */
    private fun parseReferenceSchema(reference: Reference, visitedSchemas: Set<AsyncAPISchema>): Pattern {
        return parseMessageRef(reference.ref, visitedSchemas)
            ?: schemaRefPattern(reference.ref)
            ?: EmptyStringPattern
    }

    /**
     * Merges the properties of every flattened part into one JSON object pattern. A schema already
     * in visitedSchemas returns null, so parseSchema falls through to its type instead of merging
     * again.
     */
    private fun parseAllOf(
        schema: AsyncAPISchema,
        visitedSchemas: Set<AsyncAPISchema> = emptySet(),
    ): Pattern? {
        if (schema.allOf == null) return null
        if(schema in visitedSchemas) return null
        return flattenAllOf(schema).map {
            // Each part is parsed with its own required list, so a property is required only when
            // the part that declares it says so.
            parseProperties(it, it.required.orEmpty(), visitedSchemas + schema + it)
        }.fold(emptyMap<String, Pattern>()) { acc, map ->
            map.entries.fold(acc) { current, (rawKey, value) ->
                val key = SchemaUtils.stripNullableSuffix(rawKey)
                // The key is compared after SchemaUtils.stripNullableSuffix. If the stripped key
                // is already present, the earlier entry stays. If stripping leaves the raw key
                // unchanged, for example a required "id", any earlier "id?" entry is replaced.
                // Otherwise the raw key is added as it is.
                when {
                    current.containsKey(key) -> current
                    key == rawKey -> current.minus("$key?") + (rawKey to value)
                    else -> current + (rawKey to value)
                }
            }
        }.toJSONObjectPattern()
    }

    /**
     * A schema without allOf yields itself. Parts given as refs are resolved and flattened again,
     * while inline parts are kept as they are, even if they have their own allOf.
     */
    private fun flattenAllOf(asyncAPISchema: AsyncAPISchema): List<AsyncAPISchema> {
        if (asyncAPISchema.allOf == null) {
            return listOf(asyncAPISchema)
        }
        return asyncAPISchema.allOf!!.flatMap { schemaOrRef ->
            if (schemaOrRef.ref != null) {
                flattenAllOf(resolveSchemaRef(schemaOrRef.ref!!))
            } else {
                listOf(schemaOrRef)
            }
        }
    }

    /**
     * Each key gets a "?" suffix unless it is in required. Failures are wrapped with the key name,
     * so nested errors chain one cause per level.
     */
    private fun parseProperties(
        schema: AsyncAPISchema,
        required: List<String>,
        visitedSchemas: Set<AsyncAPISchema>
    ): Map<String, Pattern> {
        return schema.properties.orEmpty().map { (key, value) ->
            key(key, required) to try {
                when (value) {
                    is AsyncAPISchema -> parseSchema(value, visitedSchemas = visitedSchemas)
                    else -> parseReferenceSchema(value as Reference, visitedSchemas = visitedSchemas)
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                throw ContractException("Error parsing key \"$key\"", cause = e)
            }
        }.toMap()
    }

    /**
     * Handles a type given as a list that contains "null" and exactly one other type. For example,
     * ["string","null"] becomes AnyPattern(StringPattern, NullPattern). Any other list returns
     * null, and parseTypedSchema then throws.
     */
    private fun parseNullableUnion(
        schema: AsyncAPISchema,
        visitedSchemas: Set<AsyncAPISchema>
    ): Pattern? {
        val unionTypes = schema.type as? ArrayList<*> ?: return null
        val normalizedTypes = unionTypes.toList()
        if (!normalizedTypes.contains("null")) return null

        val nonNullTypes = normalizedTypes.filterNot { it == "null" }
        if (nonNullTypes.size != 1) return null

        // convertValue makes a new schema object, so setting the single type does not change the
        // original schema.
        val baseSchema = parseSchema(ObjectMapper().convertValue(schema, AsyncAPISchema::class.java).apply { type = nonNullTypes.single() }, visitedSchemas)
        return AnyPattern(listOf(baseSchema, NullPattern))
    }

    private fun parseTypedSchema(
        schema: AsyncAPISchema,
        visitedSchemas: Set<AsyncAPISchema>
    ): Pattern {
        // A const value takes precedence over the type. Enums are only handled for strings, and
        // "integer" and "number" both map to NumberPattern.
        return constantPattern(schema.constValue) ?: when (schema.type) {
            "string" -> {
                val enumValues = schema.enumValue?.map { value ->
                    StringValue(value.toString())
                }
                if (enumValues != null) {
                    EnumPattern(enumValues)
                } else {
                    StringPattern()
                }
            }
            "integer" -> NumberPattern()
            "boolean" -> BooleanPattern()
            "number" -> NumberPattern()
            "object" -> parseObject(schema, visitedSchemas)
            "array" -> parseArray(schema, visitedSchemas)
            "null" -> NullPattern
            // A schema with no type at all accepts any value.
            null -> AnythingPattern
            else -> {
                parseNullableUnion(schema, visitedSchemas)
                    ?: throw ContractException("No type was specified")
            }
        }
    }

    /**
     * Only string, number and boolean constants are handled. Any other const falls back to the
     * schema's type.
     */
    private fun constantPattern(value: Any?): Pattern? {
        return when (value) {
            is String -> ExactValuePattern(StringValue(value))
            is Number -> ExactValuePattern(NumberValue(value))
            is Boolean -> ExactValuePattern(BooleanValue(value))
            else -> null
        }
    }

    /**
     * A null list returns null so the chain in parseSchema continues. Every alternative shares the
     * same visited set.
     */
    private fun parseOneOf(
        schemas: List<AsyncAPISchema>?,
        visitedSchemas: Set<AsyncAPISchema>
    ) =
        schemas?.let { AnyPattern(schemas.map { parseSchema(it, visitedSchemas) }) }

    /**
     * Only "#/components/messages/" refs are handled here. The named message must exist, and its
     * payload schema, with any ref followed, is parsed in place.
     */
    private fun parseMessageRef(ref: String?, visitedSchemas: Set<AsyncAPISchema>): Pattern? {
        if (ref == null) return null
        if (!ref.startsWith("#/components/messages/")) return null
        val entityName = lastPathSegment(ref)
        return if (asyncApi.components?.messages?.containsKey(entityName) == true) {
            parseSchema(resolveSchemaRef(ref), visitedSchemas)
        } else {
            throw ContractException("The message schema with name $entityName does not exist in the spec.")
        }
    }

    /**
     * Returns a DeferredPattern keyed "(Name)", the same form that parseSchemas uses to register
     * patterns in the Resolver. Parsing does not go into the referenced schema here.
     */
    private fun schemaRefPattern(ref: String?): Pattern? {
        if (ref == null) return null
        val entityName = lastPathSegment(ref)
        return if (asyncApi.components?.schemas?.containsKey(entityName) == true) {
            DeferredPattern("($entityName)")
        } else {
            throw ContractException("The schema with name $entityName does not exist in the spec.")
        }
    }

    private fun Reference.simpleName(): String = lastPathSegment(this.ref)

    /**
     * items must be an inline schema. A ref on it is resolved and parsed eagerly, so array items
     * are expanded here rather than deferred.
     */
    private fun parseArray(schema: AsyncAPISchema, visitedSchemas: Set<AsyncAPISchema>): Pattern {
        val items = schema.items as AsyncAPISchema
        return when (val ref = items.ref) {
            null -> ListPattern(
                parseSchema(items, visitedSchemas)
            )
            else -> ListPattern(
                parseSchema(resolveSchemaRef(ref), visitedSchemas)
            )
        }
    }

    /**
     * When required is absent, every property becomes optional.
     */
    private fun parseObject(
        schema: AsyncAPISchema,
        visitedSchemas: Set<AsyncAPISchema>
    ) =
        JSONObjectPattern(pattern = parseProperties(schema, schema.required ?: emptyList(), visitedSchemas))

    /**
     * Produces one AsyncOperation per message of each operation, and operations without messages
     * contribute nothing. Channels are matched by their key under "channels", but the operation
     * stores the channel address. The reply channel defaults to the main channel when there is no
     * reply.
     */
    private fun parseOperations(
        channels: List<AsyncChannel>
    ): List<AsyncOperation> {
        return asyncApi.operations?.flatMap { (operationName, operationOrRef) ->
            val operation = operationOrRef as Operation
            val mainChannelRef = operation.channel
            val replyChannelRef = (operation.reply as? OperationReply)?.channel
            val messageReplies = mapMessageReplies(operation)

            val mainChannel = channels.find { channel -> channel.keyName == mainChannelRef.simpleName() }
            val replyChannel = channels.find { channel -> channel.keyName == replyChannelRef?.simpleName() ?: mainChannelRef.simpleName() }

            if (mainChannel == null || replyChannel == null) {
                throw ContractException("No associated channel found for the reference $mainChannelRef in operation '${operationName}'")
            }

            operation.messages?.map { message ->
                val ralraroExtension = operation.extensionFields
                // The x-ralraro-trigger and x-ralraro-side-effect extensions are read as string
                // maps. A missing command becomes "" and a missing timeout becomes "PT5S", an
                // ISO-8601 duration of five seconds.
                val trigger = ralraroExtension?.get("x-ralraro-trigger") as? HashMap<String, String>
                val sideEffectCheck = ralraroExtension?.get("x-ralraro-side-effect") as? HashMap<String, String>
                // Only the action name "SEND" maps to SEND, and every other action becomes
                // RECEIVE. A message without a paired reply uses its own ref as the reply ref.
                AsyncOperation(
                    operationName = operationName,
                    channel = mainChannel.name,
                    replyChannel = replyChannel.name,
                    messageRef = message.ref,
                    replyMessageRef = messageReplies[message.ref] ?: message.ref,
                    action = if (operation.action.name == "SEND") ChannelAction.SEND else ChannelAction.RECEIVE,
                    trigger = RalraroTrigger(
                        command = trigger?.getOrDefault("command", "") ?: "",
                        timeout = trigger?.getOrDefault("timeout", "PT5S") ?: "PT5S"
                    ),
                    sideEffectCheck = RalraroSideEffect(
                        command = sideEffectCheck?.getOrDefault("command", "") ?: "",
                        timeout = sideEffectCheck?.getOrDefault("timeout", "PT5S") ?: "PT5S"
                    )
                )
            } ?: emptyList()
        } ?: emptyList()
    }

    /**
     * Pairs request and reply messages by position, and requests past the end of the reply list
     * take the last reply. For requests [A,B,C] and replies [X,Y], the result is A→X, B→Y, C→Y.
     * With no replies, the map is empty.
     */
    private fun mapMessageReplies(
        operation: Operation
    ): Map<String, String> {
        val requestMessages = operation.messages.orEmpty()
        val replyMessages = (operation.reply as? OperationReply)?.messages.orEmpty()
        return requestMessages.mapIndexedNotNull { index, request ->
            (replyMessages.getOrNull(index)?.ref ?: replyMessages.lastOrNull()?.ref)?.let { reply ->
                request.ref to reply
            }
        }.toMap()
    }

    /**
     * The name is the channel address, or the channel key when there is no address. keyName keeps
     * the key, because message refs are built from it.
     */
    private fun parseChannels(): List<AsyncChannel> {
        return asyncApi.channels?.map { (channelName, channelOrRef) ->
            val channel = channelOrRef as Channel
            AsyncChannel(
                name = channel.address ?: channelName,
                messages = channel.messages?.map { (messageName, reference) ->
                    AsyncChannel.AsyncMessage(
                        name = messageName,
                        ref = (reference as Reference).ref
                    )
                } ?: emptyList(),
                keyName = channelName
            )
        } ?: emptyList()
    }

    /**
     * The request ref must be among the message refs of the request channel, and the reply ref
     * among those of the reply channel.
     */
    private fun validateOperations(
        operations: List<AsyncOperation>,
        channels: List<AsyncChannel>,
    ) {
        operations.forEach { operation ->
            val messageRef = operation.messageRef
            val replyRef = operation.replyMessageRef
            val channelMessages = collectMessageRefs(channels, operation.channel)
            val replyChannelMessages = collectMessageRefs(channels, operation.replyChannel)

            if (messageRef !in channelMessages) {
                throw ContractException(
                    "Invalid message ref '$messageRef' used in operation ${operation.operationName}"
                )
            }

            if (replyRef !in replyChannelMessages) {
                throw ContractException(
                    "Invalid message ref '$replyRef' used in operation ${operation.operationName}"
                )
            }
        }
    }

    /**
     * Builds refs in the "#/channels/<key>/messages/<name>" form that operations use, so they can
     * be compared directly. If several channels share an address, the first one is used.
     */
    private fun collectMessageRefs(channels: List<AsyncChannel>, channelAddress: String): Set<String> {
        val channel = channels.find { it.name == channelAddress }
        val keyName = channel?.keyName
            ?: throw ContractException(
                errorMessage = "No key found for channel with address '$channelAddress'"
            )

        return channels.find { it.name == channelAddress }?.messages?.map { message ->
            "#/channels/${keyName}/messages/${message.name}"
        }?.toSet()
            ?: throw ContractException("Error while forming the channel message reference for $channelAddress")
    }

    /**
     * "#/components/schemas/Order" gives "Order". A string without "/" is returned whole.
     */
    private fun lastPathSegment(path: String) = path.split("/").last()

    /**
     * Optional keys carry a trailing "?", which the pattern keys and parseAllOf's merge rule rely
     * on.
     */
    private fun key(
        key: String,
        required: List<String>
    ) = if (required.contains(key)) key else "$key?"

    /**
     * Resolves each operation's channel message refs to component message refs. It then builds the
     * payload and header patterns, correlation locations and examples for both request and reply.
     */
    private fun buildChannelOperations(
        operations: List<AsyncOperation>,
        channels: List<AsyncChannel>
    ): List<AsyncOperationPattern> {
        return operations.flatMap { operation ->
            val payloadRef = resolveMessageRef(channels, operation.messageRef, operation.channel)
            val replyPayloadRef = resolveMessageRef(channels, operation.replyMessageRef, operation.replyChannel)
            // A failure inside this block is logged and drops only that operation. A failure in
            // ref resolution above is not caught and aborts the build.
            try {
                val parsedPayload = parseMessagePayload(payloadRef)
                val parsedReplyPayload = parseMessagePayload(replyPayloadRef)
                val messageCorrelationLocation = correlationIdLocation(payloadRef)
                val replyMessageCorrelationLocation = correlationIdLocation(replyPayloadRef)
                val messageExamples = parseExamples(payloadRef, parsedPayload, operation.channel, operation.action.toString())
                // Reply examples are labelled SEND whatever the operation's action is, which
                // buildExampleScenarios relies on when it pairs them.
                val replyMessageExamples = parseExamples(replyPayloadRef, parsedReplyPayload, operation.replyChannel, ChannelAction.SEND.toString())
                listOf(
                    AsyncOperationPattern(
                        operationName = operation.operationName,
                        channel = operation.channel,
                        action = operation.action,
                        replyChannel = operation.replyChannel,
                        messagePattern = parsedPayload,
                        replyMessagePattern = parsedReplyPayload,
                        messageExamples = messageExamples,
                        replyMessageExamples = replyMessageExamples,
                        correlationIdLocation = messageCorrelationLocation,
                        replyCorrelationIdLocation = replyMessageCorrelationLocation,
                        trigger = operation.trigger,
                        sideEffectCheck = operation.sideEffectCheck
                    )
                )
            } catch (e: Exception) {
                logger.log(e, "Got exception while parsing operation ${operation.operationName}")
                e.printStackTrace()
                emptyList()
            }
        }
    }

    /**
     * Maps a channel-level ref to the component message ref declared under the channel, matching
     * on the last path segment. validateOperations has already checked that the ref appears on the
     * channel.
     */
    private fun resolveMessageRef(channels: List<AsyncChannel>, reference: String, channelName: String): String {
        return channels.filter {
                it.name == channelName
            }.flatMap { channel -> channel.messages }.first {
                it.name == lastPathSegment(reference)
            }.ref
    }

    /**
     * The last segment of the ref names a component message. A message without a payload has a
     * null payload pattern, and headers are parsed only when present.
     */
    private fun parseMessagePayload(messageName: String): MessagePattern {
        val message = lookupMessage(lastPathSegment(messageName))
        val messagePattern = when (message.payload) {
            null -> null
            is AsyncAPISchema -> parseSchema(message.payload as AsyncAPISchema, emptySet())
            is MultiFormatSchema<*> -> parseMultiFormatSchema(message.payload as MultiFormatSchema<*>)
            else -> parseReferenceSchema(message.payload as Reference, emptySet())
        }
        val headers = message.headers?.let { parseHeaders(it) }
        return MessagePattern(
            payloadPattern = messagePattern,
            headersPattern = headers
        )
    }

    /**
     * A schema that is not given by reference yields EmptyStringPattern. The Avro branch matches
     * only this exact format string, and any other format throws.
     */
    private fun parseMultiFormatSchema(parsedMessageType: MultiFormatSchema<*>): Pattern {
        return when (parsedMessageType.schemaFormat) {
            "application/xml" -> {
                val reference = parsedMessageType.schema as? Reference ?: return EmptyStringPattern
                val schemaRef = reference.ref

                // "types.xsd#Order" splits into path "types.xsd" and type reference "Order".
                // Without "#", the type reference is null.
                val (path, qualifiedName) = if (schemaRef.contains("#")) {
                    schemaRef.substringBefore("#") to schemaRef.substringAfter("#")
                } else {
                    schemaRef to null
                }

                // A relative path is resolved against the spec's directory, but xsdPath keeps the
                // path as written in the spec.
                val resolvedPath = if (File(path).isAbsolute) path
                else File(specPath).parentFile?.resolve(path)?.absolutePath ?: File(path).absolutePath

                val xsdPatternLoader = XsdPatternLoader.create(resolvedPath)

                return XsdPattern(
                    patterns = xsdPatternLoader.patterns,
                    xsdPath = path,
                    typeReference = qualifiedName,
                    namespaces = xsdPatternLoader.namespaceMap,
                    defaultNamespace = xsdPatternLoader.defaultNamespace
                )
            }
            "application/vnd.apache.avro+yaml;version=1.9.0" -> {
                val reference = parsedMessageType.schema as? Reference ?: return EmptyStringPattern
                val schemaRef = reference.ref
                val avroSchema = try {
                    // A relative reference is resolved against the spec's directory. If it is
                    // missing or unreadable, the catch below treats the reference as a URL. If
                    // that fetch fails as well, buildChannelOperations drops the operation.
                    val filePath = if (File(schemaRef).isAbsolute) schemaRef else File(specPath).absoluteFile.parentFile?.resolve(schemaRef)?.absolutePath ?: throw IllegalStateException("Invalid path: $specPath")
                    SchemaParser().parse(File(filePath)).mainSchema()
                } catch (e: Exception) {
                    // The reference is not a readable file, so it is fetched as a URL
                    val schemaText = HttpClient(CIO).use { client ->
                        runBlocking {
                            // runBlocking blocks the calling thread until the HTTP response body
                            // has been read.
                            client.get(schemaRef).bodyAsText()
                        }
                    }
                    SchemaParser().parse(schemaText).mainSchema()
                }
                return AvroPattern(avroToPattern(avroSchema), avroSchema)
            }
            else -> {
                throw Exception("The schemaFormat '${parsedMessageType.schemaFormat}' is not supported.")
            }
        }
    }

    /**
     * Maps an Avro schema onto patterns. INT and LONG become integer numbers, and DOUBLE becomes a
     * double. FLOAT, BYTES, FIXED and MAP reach asCompositePattern's default branch and throw.
     */
    private fun avroToPattern(schema: Schema): Pattern {
        fun Schema.isNullable(): Boolean {
            // A field whose schema is NULL, or a union containing null, gets a "?" key. For
            // example, ["null","string"] for "email" gives "email?" mapped to
            // AnyPattern(NullPattern, StringPattern).
            return (type == Schema.Type.UNION && types.any { it.name == "null" }) || type == Schema.Type.NULL
        }

        fun asPrimitivePattern(schemaType: Schema.Type?): Pattern? =
            when (schemaType) {
                Schema.Type.STRING -> StringPattern()
                Schema.Type.BOOLEAN -> BooleanPattern()
                Schema.Type.INT,
                Schema.Type.LONG -> NumberPattern(isDoubleFormat = false)
                Schema.Type.DOUBLE -> NumberPattern(isDoubleFormat = true)
                else -> null
            }

        fun asCompositePattern(schema: Schema): Pattern {
            return when (schema.type) {
                Schema.Type.ENUM -> {
                    EnumPattern(
                        schema.enumSymbols.map { symbol ->
                            parsedValue(symbol)
                        }
                    )
                }
                Schema.Type.ARRAY -> {
                    ListPattern(avroToPattern(schema.elementType))
                }
                Schema.Type.UNION -> {
                    val patterns = schema.types.map { avroToPattern(it) }
                    AnyPattern(patterns)
                }
                else -> {
                    throw ContractException("Unsupported Avro schema type: '${schema.type.name}'")
                }
            }
        }

        return when (schema.type) {
            Schema.Type.NULL -> NullPattern

            Schema.Type.STRING,
            Schema.Type.BOOLEAN,
            Schema.Type.INT,
            Schema.Type.LONG,
            Schema.Type.DOUBLE -> asPrimitivePattern(schema.type)!!

            Schema.Type.RECORD -> {
                val fields = schema.fields.associate { field ->
                    val fieldSchema = field.schema()
                    val keyName = if (fieldSchema.isNullable()) "${field.name()}?" else field.name()
                    keyName to avroToPattern(fieldSchema)
                }
                JSONObjectPattern(fields)
            }
            else -> asCompositePattern(schema)
        }
    }

    /**
     * Only a correlationId given by reference is looked up in components.correlationIds. An inline
     * correlationId, a missing one or an unknown name gives an empty location.
     */
    private fun correlationIdLocation(messageName: String): String {
        val messageType = lookupMessage(lastPathSegment(messageName))
        return when (messageType.correlationId) {
            is Reference -> {
                val correlationIdRef = (messageType.correlationId as Reference).ref ?: return ""
                val correlationId = asyncApi.components?.correlationIds?.get(
                    lastPathSegment(correlationIdRef)
                ) as? CorrelationId

                correlationId?.location ?: ""
            }
            else -> ""
        }
    }

    /**
     * The name must exist in components.messages.
     */
    private fun lookupMessage(messageName: String): Message {
        return asyncApi.components?.messages?.get(messageName)!! as Message
    }

    /**
     * Converts a message's examples. A missing payload becomes "{}", map and list payloads are
     * serialized to JSON, and other payloads use toString. Non-string header values are
     * JSON-encoded, so {"retries": 3} gives "3", and a missing example name becomes "".
     */
    private fun parseExamples(messageName: String, messagePattern: MessagePattern, channel: String, action: String): List<MessageExample> {
        val message = lookupMessage(lastPathSegment(messageName))
        return message.examples?.map { example ->
            val payload = example.payload ?: "{}"
            val headers = example.headers?.mapValues {
                when (val value = it.value) {
                    is String -> value
                    else -> ObjectMapper().writeValueAsString(value)
                }
            } ?: emptyMap()

            val exampleName = example.name ?: ""

            when (payload) {
                is Map<*, *>, is List<*> -> {
                    MessageExample(
                        name = exampleName,
                        payload = ObjectMapper().writeValueAsString(payload),
                        messagePattern = messagePattern,
                        channelName = channel,
                        operation = action,
                        headers = headers
                    )
                }
                else -> {
                    MessageExample(
                        name = exampleName,
                        payload = payload.toString(),
                        messagePattern = messagePattern,
                        channelName = channel,
                        operation = action,
                        headers = headers
                    )
                }
            }
        } ?: emptyList()
    }

    /**
     * Each component schema is parsed, with references followed first. The keys are wrapped as
     * "(Name)" so DeferredPattern lookups find them, and failures are rethrown naming the schema.
     */
    private fun parseSchemas(components: Components?, visitedSchemas: Set<AsyncAPISchema>): Map<String, Pattern> {
        return components?.schemas?.mapValues { (schemaName, schemaOrReference) ->
            val schema = when (schemaOrReference) {
                is Reference -> {
                    resolveSchemaRef(schemaOrReference.ref)
                }
                else -> schemaOrReference as AsyncAPISchema
            }
            try { parseSchema(schema, visitedSchemas) }
            catch (e: Throwable) {
                e.printStackTrace()
                throw ContractException("Error parsing schema $schemaOrReference", cause = e)
            }
        }?.mapKeys { (key, _) ->
            "($key)"
        } ?: emptyMap()
    }

    /**
     * When EXTENDED_SCHEMA is "true", the resolver ignores unexpected keys. Otherwise it is built
     * with the same schemas and the default key check.
     */
    private fun createResolver(schemas: Map<String, Pattern>) = if(System.getProperty("EXTENDED_SCHEMA") == "true") Resolver(mapOf(), false, schemas).withUnexpectedKeyCheck(IgnoreUnexpectedKeys) else Resolver(mapOf(), false, schemas)

    /**
     * With a name, the component schema of that name goes through parseAllOf, which returns null
     * unless the schema has allOf. Without a name, the schema is parsed directly.
     */
    private fun parseNamedSchema(name: String?, schema: AsyncAPISchema): Pattern? {
        return when (name) {
            null -> parseSchema(schema, emptySet())
            else -> parseAllOf((asyncApi.components?.schemas?.get(name)!! as AsyncAPISchema))
        }
    }

    /**
     * A header Reference must name an entry in components.schemas. Any header value that is
     * neither a Reference nor a schema is rejected.
     */
    private fun parseHeaders(headers: Any): Pattern? {
        return when (headers) {
            is Reference -> {
                val schema = asyncApi.components?.schemas?.get(headers.simpleName())!! as AsyncAPISchema
                parseNamedSchema(schema.ref?.let { lastPathSegment(it) }, schema)
            }
            is AsyncAPISchema -> parseNamedSchema(headers.ref?.let { lastPathSegment(it) }, headers)
            else -> throw ContractException("Unsupported header type")
        }
    }

    /**
     * Follows refs until it reaches a schema. A message ref yields the message payload, and a
     * schema ref yields the component, in both cases following further refs. The match is by
     * substring, so any ref containing "components/messages" takes the message branch.
     */
    private fun resolveSchemaRef(ref: String): AsyncAPISchema {
        val schemaName = lastPathSegment(ref)
        when {
            ref.contains("components/messages") -> {
                val message = lookupMessage(schemaName)
                return when (val payload = message.payload) {
                    is AsyncAPISchema -> payload
                    else -> resolveSchemaRef((payload as Reference).ref)
                }
            }

            ref.contains("components/schemas") -> {
                val schema = asyncApi.components?.schemas?.get(schemaName)
                if (schema is Reference) {
                    return resolveSchemaRef(schema.ref)
                } else {
                    return schema as AsyncAPISchema
                }
            }

            else -> {
                throw ContractException("Referenced entity: $ref not found in either components/messages and component/schemas")
            }
        }
    }

    /**
     * EXAMPLES_DIR holds a comma-separated list of directories, each walked recursively for files
     * that pass IsJsonFile. When the property is absent, there are no example files.
     */
    private fun findExampleFiles(): List<File> {
        val rootPaths = System.getProperty("EXAMPLES_DIR")?.split(",")?.map { path -> File(path) } ?: emptyList()
        return rootPaths.flatMap { dir -> dir.walk().filter(IsJsonFile).toList() }
    }
}
