/*
 * Turns an AsyncAPI 3 document into an AsyncFeatureV3 that holds scenarios, a resolver and
 * operation patterns. The spec text is overlaid, parsed from YAML, and its component schemas
 * become named patterns inside a Resolver. Operations are joined with their channels into
 * AsyncOperationPattern entries, each carrying request and reply message patterns, correlation-id
 * locations and inline examples. Scenarios then come from example files, from inline examples, or
 * are generated from the patterns, with channel parameters substituted into topics, headers and
 * payloads. The top-level helpers look up patterns by topic and action, read correlation ids from
 * headers, and reject example messages that do not match.
 */
package io.ralraro.async.v3.spec

import com.asyncapi.schemas.asyncapi.AsyncAPISchema
import com.asyncapi.schemas.asyncapi.Reference
import com.asyncapi.schemas.asyncapi.multiformat.MultiFormatSchema
import com.asyncapi.v3._0_0.model.AsyncAPI
import com.asyncapi.v3._0_0.model.channel.Channel
import com.asyncapi.v3._0_0.model.channel.message.CorrelationId
import com.asyncapi.v3._0_0.model.channel.message.Message
import com.asyncapi.v3._0_0.model.component.Components
import com.asyncapi.v3._0_0.model.operation.Operation
import com.asyncapi.v3._0_0.model.operation.OperationAction
import com.asyncapi.v3._0_0.model.operation.reply.OperationReply
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import io.ralraro.async.models.KafkaMessage
import io.ralraro.async.models.MessageData
import io.ralraro.async.models.MessageExample
import io.ralraro.async.models.OperationType
import io.ralraro.async.patterns.MessagePattern
import io.ralraro.async.scenario.AsyncScenario
import io.ralraro.async.scenario.SendReceiveScenario
import io.ralraro.async.spec.AsyncExample
import io.ralraro.async.spec.EXTENDED_SCHEMA
import io.ralraro.async.spec.IsJsonFile
import io.ralraro.async.spec.massageSpecIntoParseableForm
import io.ralraro.async.spec.withoutOptionality
import io.ralraro.async.utils.EXAMPLES_DIR
import io.ralraro.async.utils.newLine
import io.ralraro.async.v3.feature.AsyncFeatureV3
import io.ralraro.conversions.OpenApiSpecification
import io.ralraro.core.Resolver
import io.ralraro.core.Result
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
import io.ralraro.core.pattern.toJSONObjectPattern
import io.ralraro.core.utilities.readEnvVarOrProperty
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.kafka.Initializer
import io.ralraro.kafka.test.WORKFLOW_FILEPATH
import io.ralraro.kafka.test.config.Workflow
import io.ralraro.kafka.xsd.XsdPatternLoader
import java.io.File
import kotlinx.serialization.json.JsonPrimitive

/**
 * Looks first for an operation on this channel with the same action. Failing that, a SEND lookup
 * may match an operation's reply channel and return its reply pattern. Returns null when neither
 * matches, e.g. a RECEIVE on a topic that is used only as a reply channel.
 */
fun List<AsyncOperationPattern>.messagePatternFor(topic: String, action: AsyncAction): MessagePattern? {
    return find { it.channel == topic && it.action == action }?.messagePattern
        ?: find { it.replyChannel == topic && action == AsyncAction.SEND }?.replyMessagePattern
}

/**
 * Returns the value of the header named by the last "/" segment of the location. Any location that
 * does not point into the message header gives an empty string.
 */
fun <T> correlationIdFrom(headers: Map<String, T>, replyCorrelationIdLocation: String): String {
    // Payload-based locations are not read, so two such ids both come out as "" and always compare
    // equal in validateInlineExample.
    if (!replyCorrelationIdLocation.contains("\$message.header#")) {
        return ""
    }

    // For example, "$message.header#/correlationId" gives the header name "correlationId".
    val jsonHeaderName = replyCorrelationIdLocation.split("/").last()
    val flattenedHeaders = headers.entries.associate { (key, value) ->
        val stringValue = if (value is JsonPrimitive && value.isString) {
            value.content
        } else {
            value.toString()
        }

        key to stringValue
    }
    // A header that is absent also gives "", the same result as an unsupported location.
    return flattenedHeaders[jsonHeaderName] ?: ""
}

/**
 * Validates one example message against the pattern for its topic and action. It returns normally
 * when the message conforms and throws ContractException when no pattern exists or the match
 * fails.
 */
fun List<AsyncOperationPattern>.checkIfValidPayload(
    topic: String,
    payload: String,
    headers: Map<String, String>,
    action: AsyncAction,
    resolver: Resolver,
    exampleName: String,
) {
    val messagePattern = messagePatternFor(topic, action) ?: throw ContractException(
        "The provided example '$exampleName''s $action action data is invalid and does not conform to the spec since no corresponding pattern found."
    )
    // The pattern receives the headers as a single JSON object string next to the raw payload
    // text.
    val headersAsJSON = ObjectMapper().writeValueAsString(headers)
    // Only a Failure result is treated as an error; every other result counts as conforming.
    when (val matchResult =
        messagePattern.matches(messagePattern.parse(MessageData(payload, headersAsJSON), resolver), resolver)) {
        is Result.Failure -> {
            val error =
                "The provided example '$exampleName''s $action action data is invalid.${newLine}Reason: ${matchResult.reportString()}"

            // The same text is both logged and used as the exception message.
            logger.log(error)
            throw ContractException(error)
        }

        else -> {}
    }
}

/**
 * Holds a parsed AsyncAPI model, the path it came from and optional parameter maps used to fill
 * channel placeholders. specPath names scenarios and anchors relative XSD paths. toFeature is the
 * only public conversion, and every private method below is one of its steps.
 */
class AsyncApiSpecificationV3(private val asyncApi: AsyncAPI, private val specPath: String, private val parameters: List<Map<String, String>> = emptyList()) {
    init {
        // Initializer runs on every construction, before any conversion takes place.
        Initializer.initialize()
    }

    companion object {
        /**
         * The overlay is applied to the raw file text before parsing, so overlay changes reach
         * every later step.
         */
        fun from(specPath: String, overlayContent: String = "", parameters: List<Map<String, String>> = emptyList()): AsyncApiSpecificationV3 {
            return AsyncApiSpecificationV3(parseAsyncApi(OpenApiSpecification.applyOverlay(File(specPath).readText(), overlayContent)), specPath, parameters)
        }

        fun fromContent(specContent: String, overlayContent: String = ""): AsyncApiSpecificationV3 {
            // No parameters are passed here, so content-based specs never get placeholder
            // expansion.
            return AsyncApiSpecificationV3(parseAsyncApi(OpenApiSpecification.applyOverlay(specContent, overlayContent)), "")
        }

        /**
         * Any failure, whether YAML syntax or mapping into the model, becomes one
         * ContractException that does not carry the cause.
         */
        private fun parseAsyncApi(specContent: String): AsyncAPI {
            try {
                val mapper = ObjectMapper(YAMLFactory()).setSerializationInclusion(JsonInclude.Include.NON_NULL)
                return mapper.readValue(massageSpecIntoParseableForm(specContent), AsyncAPI::class.java)
            } catch (e: Exception) {
                throw ContractException("Ignoring provided spec as it is not an async api spec")
            }
        }
    }

    /**
     * Steps run in a fixed order: the resolver is built from component schemas, then operations
     * are checked against their channels. validateOperationRefs runs before toOperationPatterns,
     * so a bad ref throws here instead of being caught and dropped there.
     */
    fun toFeature(): AsyncFeatureV3 {
        val staticPatterns = schemaPatterns(asyncApi.components, emptySet())
        val resolver = createResolver(staticPatterns)
        val asyncChannels = toAsyncChannels()
        val asyncOperations = toAsyncOperations()
        validateOperationRefs(asyncOperations, asyncChannels)
        // The expanded patterns feed scenario building and are also handed to the feature, so both
        // see the same substituted channels.
        val expandedPatterns = expandParameters(toOperationPatterns(asyncOperations, asyncChannels), parameters)

        val scenarios = toScenarios(expandedPatterns, resolver)
        val workflowFilePath = System.getProperty(WORKFLOW_FILEPATH) ?: ""
        // With a workflow, only scenarios touching a listed topic are kept. They are grouped in
        // workflow topic order and sorted by example name within each topic, and a scenario on two
        // listed topics appears twice. Names lose everything up to the first "]", so "[1] order"
        // becomes "order".
        val orderedScenarios = when {
            workflowFilePath.isBlank() -> scenarios
            else -> {
                val workflow = Workflow.load(workflowFilePath, parameters)
                workflow.topicOrder.flatMap { topic ->
                    scenarios.sortedWith(ByExampleName()).mapNotNull {
                        if (it.topics().contains(topic)) it.copy(exampleName = it.exampleName.substringAfter("]").trim()) else null
                    }
                }
            }
        }
        return AsyncFeatureV3(orderedScenarios, resolver, expandedPatterns)
    }

    /**
     * Produces one copy of every pattern for each entry of each parameter map. Two maps of one
     * entry each and three patterns give six patterns. Each copy substitutes only one name, and
     * cleanChannel strips any other placeholders.
     */
    private fun expandParameters(
        patterns: List<AsyncOperationPattern>,
        parameters: List<Map<String, String>>,
    ): List<AsyncOperationPattern> {
        if (parameters.isEmpty()) return patterns
        return parameters.flatMap { parameterMap ->
            patterns.flatMap { pattern ->
                parameterMap.map { (name, value) ->
                    val channel = cleanChannel(pattern.channel.replace("{${name}}", value))
                    // For example, "{env}.orders" with env "prod" becomes "prod.orders", and with
                    // env "" it becomes ".orders" and then "orders".
                    val replyChannel = cleanChannel(pattern.replyChannel.replace("{${name}}", value))
                    val messageExamples = pattern.messageExamples.map {
                        it.copy(topic = cleanChannel(it.topic.replace("{${name}}", value)))
                    }
                    pattern.copy(channel = channel, replyChannel = replyChannel, messageExamples = messageExamples)
                }
            }
        }
    }

    // Drops unresolved "{param}" placeholders and the dots they leave behind
    private fun cleanChannel(channel: String) = channel.replace(Regex("\\{[^}]*}"), "").replace("..", ".").replace(Regex("^\\.|\\.$"), "")

    /**
     * Applies the same cross product as expandParameters to built scenarios. It substitutes into
     * topics, the Reply-Channel and Request-Channel headers, and payloads, and it can rename each
     * copy.
     */
    private fun expandScenarios(
        scenarios: List<AsyncScenario>,
        parameters: List<Map<String, String>>,
    ) : List<SendReceiveScenario> {
        // Without parameters the scenarios are returned unchanged, only viewed as
        // SendReceiveScenario.
        if (parameters.isEmpty()) return scenarios as List<SendReceiveScenario>
        return parameters.flatMap { parameterMap ->
            (scenarios as List<SendReceiveScenario>).flatMap { scenario ->
                parameterMap.map { (name, value) ->
                    val topic = cleanChannel(scenario.sendMessage.topic.replace("{${name}}", value))

                    // The reply header is rewritten only when present; without it the send headers
                    // are kept as they are.
                    val replyChannel = scenario.sendMessage.headers["Reply-Channel"]
                    val enrichedHeaders = if (replyChannel == null) {
                        scenario.sendMessage.headers
                    } else {
                        val newReplyChannel = cleanChannel(replyChannel.replace("{${name}}", value))
                        scenario.sendMessage.headers.plus(Pair("Reply-Channel", newReplyChannel))
                    }
                    // Payload "{env}.id" with env "" becomes "id", and with env "prod" it becomes
                    // "prod.id". With an empty value, a "{env}" that is not followed by a dot
                    // stays in the text.
                    val enrichedPayload = when {
                        value.isEmpty() -> scenario.sendMessage.payload.replace("{${name}}.", "")
                        else -> scenario.sendMessage.payload.replace("{${name}}", value)

                    }
                    val enrichedSendMessage = scenario.sendMessage.copy(topic = topic, payload = enrichedPayload, headers = enrichedHeaders)

                    val enrichedReceiveMessages = scenario.receiveMessages.map {
                        val receiveTopic = cleanChannel(it.topic.replace("{${name}}", value))
                        val requestChannel = it.headers["Request-Channel"]
                        val requestChannelEnrichedHeaders = if (requestChannel == null) {
                            it.headers
                        } else {
                            val newRequestChannel = cleanChannel(requestChannel.replace("{${name}}", value))
                            it.headers.plus(Pair("Request-Channel", newRequestChannel))
                        }

                        val receiveMsgPayload = when {
                            value.isEmpty() -> it.payload.replace("{${name}}.", "")
                            else -> it.payload.replace("{${name}}", value)

                        }

                        it.copy(topic = receiveTopic, payload = receiveMsgPayload, headers = requestChannelEnrichedHeaders)
                    }

                    // A non-empty value appends " | parameter: value", e.g. "order | parameter:
                    // prod", so each copy gets a distinct name. An empty value keeps the original
                    // name.
                    val exampleName = when {
                        value.isEmpty() -> scenario.exampleName
                        else -> "${scenario.exampleName} | parameter: $value"
                    }

                    scenario.copy(
                        exampleName = exampleName,
                        sendMessage = enrichedSendMessage,
                        receiveMessages = enrichedReceiveMessages
                    )
                }
            }
        }
    }

    /**
     * Collects scenarios from JSON example files and from inline spec examples, expanding both
     * with the parameters. Scenarios are generated from the patterns only when neither source
     * yields any.
     */
    private fun toScenarios(patterns: List<AsyncOperationPattern>, resolver: Resolver): List<SendReceiveScenario> {
        val scenariosFromFiles = exampleFiles().map { exampleFile ->
            SendReceiveScenario.from(exampleFile, File(specPath).nameWithoutExtension, patterns, resolver)
        }
        val enrichedScenariosFromFiles = expandScenarios(scenariosFromFiles, parameters)
        val scenariosFromInlineExamples = patterns.flatMap { pattern ->
            val messageExamples = pattern.messageExamples.map {
                // Request examples take the operation's own action; reply examples are always
                // labelled SEND so they pair as responses.
                AsyncExample(it.name, pattern.channel, pattern.action.toString(), it.payload, it.headers)
            }
            val replyExamples = pattern.replyMessageExamples.map {
                AsyncExample(it.name, pattern.replyChannel, AsyncAction.SEND.toString(), it.payload, it.headers)
            }

            // Runs once per pattern on that pattern's examples alone. A request and a response
            // pair up only if they come from the same operation and share a name.
            scenariosFromExamples(messageExamples + replyExamples, patterns, resolver)
        }
        val enrichedScenariosFromSpecs = expandScenarios(scenariosFromInlineExamples, parameters)
        // Inline scenarios come first when any exist, followed by file scenarios.
        return if (enrichedScenariosFromSpecs.isNotEmpty()) {
            enrichedScenariosFromSpecs + enrichedScenariosFromFiles
        } else {
            // Without any examples, fall back to one generated scenario per operation
            enrichedScenariosFromFiles.ifEmpty {
                // Each generated scenario sends a generated message on the channel and expects one
                // on the reply channel. That reply channel equals the request channel when the
                // operation declares no reply.
                patterns.map { pattern ->
                    SendReceiveScenario(
                        specificationName = specPath,
                        exampleName = pattern.operationName,
                        sendMessage = pattern.channel.toKafkaMessage(pattern.messagePattern, resolver),
                        receiveMessages = listOf(pattern.replyChannel.toKafkaMessage(pattern.replyMessagePattern, resolver))
                    )
                }
            }
        }
    }

    /**
     * Groups examples by name and builds a scenario only from a group with a request example and
     * at least one response example. Other groups are dropped silently, and only the first request
     * in a group is used.
     */
    private fun scenariosFromExamples(
        examples: List<AsyncExample>,
        patterns: List<AsyncOperationPattern>,
        resolver: Resolver,
    ): List<SendReceiveScenario> {
        // Only the exact value "false" disables inline examples; an unset variable or any other
        // value keeps them.
        if (inlineExamplesDisabled()) {
            return emptyList()
        }

        return examples.groupBy { it.name }
            .mapNotNull { (_, examples) ->
                val requestExample = examples.firstOrNull { it.operation == OperationType.RECEIVE.toString() }
                val responseExamples = examples.filter { it.operation == OperationType.SEND.toString() }
                if (requestExample != null && responseExamples.isNotEmpty()) {
                    validateInlineExample(patterns, requestExample, responseExamples, resolver)
                    val sendMessage = KafkaMessage(requestExample.channelName, requestExample.payload, requestExample.headers)
                    val receiveMessages = responseExamples.map {
                        KafkaMessage(it.channelName, it.payload, it.headers)
                    }
                    SendReceiveScenario(File(specPath).nameWithoutExtension, requestExample.name, sendMessage, receiveMessages)
                } else null
            }
    }

    private fun inlineExamplesDisabled() =
        readEnvVarOrProperty("LOAD_INLINE_EXAMPLES", "LOAD_INLINE_EXAMPLES") == "false"

    /**
     * Checks that the request and every response match their patterns, then that each response
     * carries the request's correlation id. Throws ContractException on the first problem.
     */
    private fun validateInlineExample(
        patterns: List<AsyncOperationPattern>,
        requestExample: AsyncExample,
        responseExamples: List<AsyncExample>,
        resolver: Resolver
    ) {
        logger.log("Loading expectation from inline example '${requestExample.name}'..")
        patterns.checkIfValidPayload(requestExample.channelName, requestExample.payload, requestExample.headers, AsyncAction.RECEIVE, resolver, requestExample.name)
        for (exampleResponse in responseExamples) {
            logger.log("Loading expectation from inline example '${exampleResponse.name}'..")
            patterns.checkIfValidPayload(exampleResponse.channelName, exampleResponse.payload, exampleResponse.headers, AsyncAction.SEND, resolver, exampleResponse.name)
        }

        // checkIfValidPayload above already throws when no RECEIVE pattern exists for this
        // channel, so first always finds one here.
        val receivePatterns = patterns.first { it.channel == requestExample.channelName && it.action == AsyncAction.RECEIVE }
        val requestCorrelationId = correlationIdFrom(requestExample.headers, receivePatterns.correlationIdLocation)

        // Responses on channels that no pattern uses as a reply channel are skipped. When neither
        // location is header-based both ids are "", so the check passes.
        responseExamples.map { response ->
            val sendPatterns = patterns.find { it.replyChannel == response.channelName }?: return@map
            val responseCorrelationId = correlationIdFrom(response.headers, sendPatterns.replyCorrelationIdLocation)
            if (requestCorrelationId != responseCorrelationId) {
                val errorMessage = "${newLine}Correlation id mismatch between request and response in the example '${response.name}'. Request contains '$requestCorrelationId' whereas Response contains '$responseCorrelationId' as the correlation id."
                logger.log("Error: $errorMessage")
                throw ContractException(errorMessage)
            }
        }
    }

    /**
     * Builds a message on this topic with payload and headers generated from the pattern.
     */
    private fun String.toKafkaMessage(messagePattern: MessagePattern, resolver: Resolver): KafkaMessage =
        KafkaMessage(this, messagePattern.generatePayload(resolver), messagePattern.generateHeaders(resolver))

    /**
     * Yields one AsyncOperation per message of each operation, and an operation without messages
     * contributes none. An operation without a reply uses its own channel as the reply channel.
     */
    private fun toAsyncOperations(): List<AsyncOperation> {
        val asyncApiOperations = asyncApi.operations ?: return emptyList()
        return asyncApiOperations.toList().map { (operationName, operationValue) ->
            val operation = operationValue as Operation
            val channel = operation.channel
            val reply = operation.reply
            val replyChannel = (reply as? OperationReply)?.channel

            val messageRefs = operation.referencedMessageRefs()
            operation.messages?.map { message ->
                val replyMessageRef = messageRefs[message.ref] ?: message.ref
                AsyncOperation(
                    operationName,
                    refName(channel),
                    replyChannel?.let { refName(it) } ?: refName(channel),
                    message.ref,
                    replyMessageRef,
                    if (operation.action == OperationAction.SEND) AsyncAction.SEND else AsyncAction.RECEIVE
                )
            } ?: emptyList()
        }.flatten()
    }

    private fun toAsyncChannels(): List<AsyncChannel> {
        val asyncApiChannels = asyncApi.channels ?: return emptyList()
        return asyncApiChannels.toList().map { (channelName, channel) ->
            val channelMessagesMap = (channel as Channel).messages?.mapValues { (it.value as Reference).ref } ?: emptyMap()
            val channelMessages = channelMessagesMap.map { (name, ref) ->
                AsyncChannel.AsyncMessage(name, ref)
            }
            AsyncChannel(channelName, channelMessages)
        }
    }

    // Pairs each message ref with the reply message at the same index, falling back to the last reply message
    private fun Operation.referencedMessageRefs(): Map<String, String> {
        val messages = this.messages ?: emptyList()
        val replyMessages = (reply as? OperationReply)?.messages ?: emptyList()
        val fallbackReplyMessageRef = replyMessages.lastOrNull()?.ref
        // Messages [a, b, c] with reply messages [x, y] give a→x, b→y and c→y. With no reply
        // messages the map is empty. When a ref repeats, toMap keeps the last pairing.
        return messages.mapIndexedNotNull { index, messageReference ->
            val replyMessageRef = replyMessages.getOrNull(index)?.ref ?: fallbackReplyMessageRef
            replyMessageRef?.let { messageReference.ref to it }
        }.toMap()
    }

    /**
     * Each message ref must equal one of its channel's refs in the form
     * "#/channels/<channel>/messages/<name>", so a ref written any other way fails. An unknown
     * channel name makes first throw NoSuchElementException before this check.
     */
    private fun validateOperationRefs(operations: List<AsyncOperation>, channels: List<AsyncChannel>) {
        operations.forEach { operation ->
            val messageRef = operation.messageRef
            val replyMessageRef = operation.replyMessageRef
            val channelMessageRefs = channelMessageRefs(channels, operation.channel)
            val replyChannelMessageRefs = channelMessageRefs(channels, operation.replyChannel)
            if (messageRef !in channelMessageRefs) {
                throw ContractException("Invalid message ref '${messageRef}' used in operation ${operation.operationName}")
            }
            if (replyMessageRef !in replyChannelMessageRefs) {
                throw ContractException("Invalid message ref '${replyMessageRef}' used in operation ${operation.operationName}")
            }
        }
    }

    private fun channelMessageRefs(channels: List<AsyncChannel>, channelName: String): Set<String> =
        channels.first { it.name == channelName }.messages.map { "#/channels/$channelName/messages/${it.name}" }.toSet()

    /**
     * Returns the text after the last "/", e.g. "#/channels/orders" gives "orders". A ref with no
     * "/" is returned whole.
     */
    private fun refName(reference: Reference): String =
        reference.ref.lastPathSegment()

    private fun String.lastPathSegment() =
        this.split("/").last()

    /**
     * An operation whose patterns or examples cannot be built is logged and dropped instead of
     * failing the feature. resolveMessageRef runs outside the try, so its failures still
     * propagate.
     */
    private fun toOperationPatterns(
        asyncOperations: List<AsyncOperation>,
        asyncChannels: List<AsyncChannel>,
    ): List<AsyncOperationPattern> {
        return asyncOperations.mapNotNull {
            val messageRef = resolveMessageRef(asyncChannels, it.messageRef, it.channel)
            val replyMessageRef = resolveMessageRef(asyncChannels, it.replyMessageRef, it.replyChannel)

            try {
                val messagePattern = messagePatternFor(messageRef)
                val replyMessagePattern = messagePatternFor(replyMessageRef)
                val correlationIdLocation = correlationIdLocation(messageRef)
                val replyCorrelationIdLocation = correlationIdLocation(replyMessageRef)
                AsyncOperationPattern(
                    it.operationName,
                    it.channel,
                    it.action,
                    it.replyChannel,
                    messagePattern,
                    replyMessagePattern,
                    toMessageExamples(messageRef, messagePattern, it.channel, it.action.toString()),
                    toMessageExamples(replyMessageRef, replyMessagePattern, it.replyChannel, AsyncAction.SEND.toString()),
                    correlationIdLocation = correlationIdLocation,
                    replyCorrelationIdLocation = replyCorrelationIdLocation
                )
            } catch (e: Exception) {
                logger.log("Error: operation ${it.operationName} is left out: ${e.message}")
                null
            }
        }
    }

    /**
     * Replaces an operation-level ref with the "$ref" stored on the channel entry of the same
     * name. For example, "#/channels/orders/messages/OrderCreated" becomes that entry's ref into
     * components/messages. first throws when no entry matches.
     */
    private fun resolveMessageRef(
        channels: List<AsyncChannel>,
        messageRef: String,
        channelName: String,
    ): String {
        return channels.filter { it.name == channelName }
            .flatMap { it.messages }
            .first { it.name == messageRef.lastPathSegment() }.ref
    }

    /**
     * Looks up the component message by the ref's last segment and builds payload and header
     * patterns from it. A message without a payload gets a null payload pattern.
     */
    private fun messagePatternFor(messageName: String): MessagePattern {
        val message = messageFor(messageName.lastPathSegment())

        val payloadPattern: Pattern? = when (val payload = message.payload) {
            null -> null
            is AsyncAPISchema -> {
                schemaPattern(payload, emptySet())
            }

            is MultiFormatSchema<*> -> {
                xmlSchemaPattern(payload)
            }

            else -> {
                // Any other payload type is cast to Reference and resolved through
                // referencePattern.
                referencePattern(payload as Reference, emptySet())
            }
        }

        val headersPattern = message.headers?.let {
            headerPattern(it)
        }

        return MessagePattern(payloadPattern, headersPattern)
    }

    /**
     * Accepts only the "application/xml" schema format. A referenced XSD is loaded and the first
     * pattern in the loader's map is used; an inline non-reference schema gives
     * EmptyStringPattern.
     */
    private fun xmlSchemaPattern(schema: MultiFormatSchema<*>): Pattern {
        if (schema.schemaFormat != "application/xml") {
            throw Exception("The schemaFormat '${schema.schemaFormat}' is not supported.")
        }

        return when (val multiFormatSchema = schema.schema) {
            is Reference -> {
                // Relative XSD paths are resolved against the spec's directory
                val ref = multiFormatSchema.ref.let {
                    if (File(it).isAbsolute) it
                    else File(specPath).absoluteFile.parentFile.resolve(it).absolutePath
                }

                val xsdMap = XsdPatternLoader(ref).patterns
                xsdMap.values.first()
            }

            else -> EmptyStringPattern
        }
    }

    /**
     * Follows the message's correlationId reference to the entry in components.correlationIds and
     * returns its location. An inline correlation id, a null ref or a missing entry gives "".
     */
    private fun correlationIdLocation(messageName: String): String {
        val message = messageFor(messageName.lastPathSegment())
        val correlationIdName = when (val correlationId = message.correlationId) {
            is Reference -> correlationId.ref?.lastPathSegment() ?: return ""
            else -> return ""
        }

        return (asyncApi.components?.correlationIds?.get(correlationIdName) as? CorrelationId)?.location ?: ""
    }

    /**
     * A missing message makes the non-null cast throw. Inside toOperationPatterns, that drops the
     * operation.
     */
    private fun messageFor(messageName: String): Message =
        asyncApi.components?.messages?.get(messageName) as Message

    /**
     * Examples without a payload get "{}", map and list payloads are written as JSON, and other
     * payloads use toString. Non-string header values become JSON text. A missing name becomes "",
     * so unnamed examples share one group in scenariosFromExamples.
     */
    private fun toMessageExamples(
        messageRef: String,
        messagePattern: MessagePattern,
        channel: String,
        operationType: String
    ): List<MessageExample> {
        return (messageFor(messageRef.lastPathSegment()).examples ?: return emptyList()).map { example ->
            val examplePayload = example.payload ?: "{}"
            val headers = example.headers?.let { map ->
                map.mapValues { (_, value) -> if (value is String) value else ObjectMapper().writeValueAsString(value) }
            } ?: emptyMap()
            val name = example.name ?: ""

            when (examplePayload) {
                is Map<*, *>, is List<*> -> MessageExample(name, ObjectMapper().writeValueAsString(examplePayload), messagePattern, channel, operationType, headers)
                else -> MessageExample(name, examplePayload.toString(), messagePattern, channel, operationType, headers)
            }
        }
    }

    /**
     * Each component schema becomes a pattern under the key "(Name)". That is the same key
     * DeferredPattern uses in schemaRefPattern, so schema refs resolve lazily through the
     * resolver. Failures are rethrown with the schema attached.
     */
    private fun schemaPatterns(components: Components?, processed: Set<AsyncAPISchema>): Map<String, Pattern> {
        if (components == null) return emptyMap()
        val schemas = components.schemas ?: return emptyMap()
        return schemas.mapValues { (schemaName, schemaOrReference) ->
            val schema = when (schemaOrReference) {
                is Reference -> {
                    resolveSchemaRef(schemaOrReference.ref)
                }

                else -> schemaOrReference as AsyncAPISchema
            }

            try {
                schemaPattern(schema, processed)
            } catch (t: Throwable) {
                t.printStackTrace()
                throw ContractException("Error parsing schema $schemaOrReference", exceptionCause = t)
            }
        }.mapKeys { (schemaName, _) -> "($schemaName)" }
    }

    /**
     * When EXTENDED_SCHEMA is "true", the resolver ignores keys that the schema does not declare.
     */
    private fun createResolver(staticPatterns: Map<String, Pattern>) = when {
        System.getProperty(EXTENDED_SCHEMA) == "true" -> Resolver(newPatterns = staticPatterns).withUnexpectedKeyCheck(IgnoreUnexpectedKeys)
        else -> Resolver(newPatterns = staticPatterns)
    }

    /**
     * Precedence is a message ref, then a schema ref, then oneOf, then allOf, then the type. A
     * schema with a ref is therefore never read for its other fields.
     */
    private fun schemaPattern(schema: AsyncAPISchema, processed: Set<AsyncAPISchema>): Pattern {
        return messageComponentPattern(schema.ref, processed)
            ?: schemaRefPattern(schema.ref)
            ?: oneOfPattern(schema.oneOf, processed)
            ?: allOfPattern(schema, processed)
            ?: typePattern(schema, processed)
    }

    /**
     * schemaRefPattern returns a pattern or throws for any non-null ref, so EmptyStringPattern is
     * reached only when the ref is null.
     */
    private fun referencePattern(reference: Reference, processed: Set<AsyncAPISchema>): Pattern {
        return messageComponentPattern(reference.ref, processed)
            ?: schemaRefPattern(reference.ref)
            ?: EmptyStringPattern
    }

    /**
     * Merges the properties of all flattened allOf sub-schemas into one object pattern. A schema
     * already in processed returns null, so schemaPattern falls through to typePattern for it.
     */
    private fun allOfPattern(schema: AsyncAPISchema, processed: Set<AsyncAPISchema>): JSONObjectPattern? {
        schema.allOf ?: return null
        if (processed.contains(schema)) return null

        val propertyPatterns: List<Map<String, Pattern>> = flattenAllOf(schema).map { subSchema ->
            propertyPatterns(subSchema, subSchema.required ?: emptyList(), processed + setOf(schema, subSchema))
        }

        // The first sub-schema defining a property wins; a required key replaces an earlier optional one
        val combinedPropertyPatterns =
            propertyPatterns.fold(emptyMap<String, Pattern>()) { acc, subSchemaPatterns ->
                subSchemaPatterns.entries.fold(acc) { accumulator, it ->
                    val propertyKey = withoutOptionality(it.key)
                    // Sub-schema A with "id?" and B with "id": "id" is not yet a key, so the
                    // required "id" replaces "id?". A later "id?" then finds "id" present and is
                    // skipped.
                    when {
                        accumulator.containsKey(propertyKey) -> accumulator
                        propertyKey == it.key -> accumulator.minus("$propertyKey?").plus(it.toPair())
                        else -> accumulator.plus(it.toPair())
                    }
                }
            }

        return toJSONObjectPattern(combinedPropertyPatterns)
    }

    /**
     * Recursively replaces referenced sub-schemas with their own flattened parts, in order. A
     * schema without allOf comes back as a one-element list.
     */
    private fun flattenAllOf(schema: AsyncAPISchema): List<AsyncAPISchema> {
        val allOf = schema.allOf ?: return listOf(schema)
        return allOf.flatMap { subSchema ->
            when (val ref = subSchema.ref) {
                null -> listOf(subSchema)
                else -> flattenAllOf(resolveSchemaRef(ref))
            }
        }
    }

    /**
     * Handles type arrays such as ["string", "null"]. Exactly one non-null type plus "null" gives
     * AnyPattern of that type or null; any other array returns null.
     */
    private fun nullableTypePattern(schema: AsyncAPISchema, processed: Set<AsyncAPISchema>): Pattern? {
        val types = schema.type as? ArrayList<*> ?: return null
        if (types.contains("null").not() || types.filter { it != "null" }.size != 1) return null
        val schemaWithoutNull = ObjectMapper().convertValue(schema, AsyncAPISchema::class.java).apply { type = types.filter { it != "null" }.single() }
        val patternWithoutNull = schemaPattern(schemaWithoutNull, processed)
        return AnyPattern(listOf(patternWithoutNull, NullPattern))
    }

    /**
     * A const value wins over the type. "integer" and "number" both map to NumberPattern, and a
     * missing type accepts anything. String enums become EnumPattern with each value stringified,
     * so 1 becomes "1".
     */
    private fun typePattern(schema: AsyncAPISchema, processed: Set<AsyncAPISchema>) =
        constPattern(schema.constValue) ?: when (schema.type) {
            "string" -> {
                val enum = schema.enumValue
                when {
                    enum != null ->
                        EnumPattern(enum.map {
                            StringValue("$it")
                        })
                    else -> StringPattern()
                }
            }
            "integer" -> NumberPattern()
            "boolean" -> BooleanPattern()
            "number" -> NumberPattern()
            "object" -> objectPattern(schema, processed)
            "array" -> arrayPattern(schema, processed)
            "null" -> NullPattern
            null -> AnythingPattern
            else -> nullableTypePattern(schema, processed)
                ?: throw ContractException("No type was specified")
        }

    /**
     * Only string, number and boolean consts become exact values; any other value returns null and
     * leaves the decision to the type.
     */
    private fun constPattern(constValue: Any?) = when(constValue) {
        is String -> ExactValuePattern(StringValue(constValue))
        is Number -> ExactValuePattern(NumberValue(constValue))
        is Boolean -> ExactValuePattern(BooleanValue(constValue))
        else -> null
    }

    /**
     * Every alternative is built with the same processed set, and the result accepts a value
     * matching any one of them.
     */
    private fun oneOfPattern(oneOf: List<AsyncAPISchema>?, processed: Set<AsyncAPISchema>): AnyPattern? {
        oneOf ?: return null
        return AnyPattern(oneOf.map {
            schemaPattern(it, processed)
        })
    }

    /**
     * Handles only refs under "#/components/messages/", returning the pattern of that message's
     * payload schema. An unknown message name throws instead of falling through to the next
     * branch.
     */
    private fun messageComponentPattern(ref: String?, processed: Set<AsyncAPISchema>): Pattern? {
        if (ref == null) return null
        val messagesPrefix = "#/components/messages/"
        if (!ref.startsWith(messagesPrefix)) return null

        val schemaName = ref.lastPathSegment()
        when {
            asyncApi.components?.messages?.containsKey(schemaName) == true -> {
                val resolvedSchema = resolveSchemaRef(ref)
                return schemaPattern(resolvedSchema, processed)
            }

            else -> {
                throw ContractException("The message schema with name ${schemaName} does not exist in the spec.")
            }
        }
    }

    /**
     * Existence is checked by the last path segment only. The pattern is deferred, so the schema
     * is looked up in the resolver when the pattern is used.
     */
    private fun schemaRefPattern(ref: String?): Pattern? {
        if (ref == null) return null

        val schemaName = ref.lastPathSegment()
        when {
            asyncApi.components?.schemas?.containsKey(schemaName) == true -> return DeferredPattern("($schemaName)")
            else -> throw ContractException("The schema with name ${schemaName} does not exist in the spec.")
        }
    }

    /**
     * A referenced header schema is looked up in components.schemas by the ref's last segment,
     * while an inline schema is used directly.
     */
    private fun headerPattern(headers: Any): Pattern {
        val headersSchema = when (headers) {
            is Reference -> {
                asyncApi.components?.schemas?.get(refName(headers)) as AsyncAPISchema

            }

            is AsyncAPISchema -> {
                headers
            }

            else -> {
                throw ContractException("Unsupported header type")
            }
        }

        // A schema that itself carries a ref is followed once more by name; otherwise it is
        // converted directly.
        return headerSchemaPattern(headersSchema.ref?.lastPathSegment(), headersSchema)
    }

    private fun headerSchemaPattern(
        headerName: String?,
        headersSchema: AsyncAPISchema
    ) = when (headerName) {
        null -> schemaPattern(headersSchema, emptySet())
        else -> {
            headerPattern(asyncApi.components?.schemas?.get(headerName) as AsyncAPISchema)
        }
    }

    /**
     * items must be a schema, or the cast throws. Referenced items are resolved and converted
     * inline rather than deferred.
     */
    private fun arrayPattern(schema: AsyncAPISchema, processed: Set<AsyncAPISchema>) =
        when (val items = schema.items as AsyncAPISchema) {
            else -> {
                if (items.ref != null) {
                    val resolvedSchema = resolveSchemaRef(items.ref!!)
                    ListPattern(schemaPattern(resolvedSchema, processed))
                } else {
                    ListPattern(schemaPattern(items, processed))
                }
            }
        }

    /**
     * The required list decides which property keys stay plain and which get a "?" suffix.
     */
    private fun objectPattern(schema: AsyncAPISchema, processed: Set<AsyncAPISchema>): JSONObjectPattern {
        val requiredFields = schema.required ?: emptyList()
        val propertyPatterns = propertyPatterns(schema, requiredFields, processed)
        return JSONObjectPattern(propertyPatterns)
    }

    /**
     * Follows a ref down to a concrete schema, and chains of schema refs are followed until a
     * schema is reached. "#/components/messages/Order" whose payload refers to
     * "#/components/schemas/OrderBody" returns the OrderBody schema. Refs into neither section
     * throw.
     */
    private fun resolveSchemaRef(lookupPath: String): AsyncAPISchema {
        val schemaName = lookupPath.lastPathSegment()
        return when {
            lookupPath.contains("components/messages") -> {
                val message = asyncApi.components?.messages?.get(schemaName) as Message
                when (val payloadSchema = message.payload) {
                    is AsyncAPISchema -> {
                        payloadSchema
                    }

                    else -> {
                        resolveSchemaRef((payloadSchema as Reference).ref)
                    }
                }
            }

            lookupPath.contains("components/schemas") -> {
                when (val schema = asyncApi.components?.schemas?.get(schemaName)) {
                    is Reference -> {
                        resolveSchemaRef(schema.ref)
                    }

                    else -> {
                        schema as AsyncAPISchema
                    }
                }
            }

            else -> throw ContractException("Referenced entity: ${lookupPath} not found in either components/messages and component/schemas")
        }
    }

    /**
     * Properties not listed as required get a "?" suffix, so required ["id"] with properties id
     * and name gives "id" and "name?". Null properties give an empty map, and failures are
     * rethrown naming the key.
     */
    private fun propertyPatterns(
        schema: AsyncAPISchema,
        requiredProperties: List<String>,
        processed: Set<AsyncAPISchema>
    ): Map<String, Pattern> {
        return schema.properties.orEmpty()
            .map { (key, propertySchema) ->
                val propertyKey = if (requiredProperties.contains(key)) key else "$key?"
                val propertyPattern = try {
                    when (propertySchema) {
                        is AsyncAPISchema -> schemaPattern(propertySchema, processed)
                        else -> referencePattern(propertySchema as Reference, processed)
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                    throw ContractException("Error parsing key \"$key\"", exceptionCause = t)
                }
                propertyKey to propertyPattern
            }.toMap()
    }

    /**
     * EXAMPLES_DIR holds comma-separated directories, each walked recursively for JSON files. When
     * the property is unset, no files are used.
     */
    private fun exampleFiles(): List<File> {
        val examplesDir = System.getProperty(EXAMPLES_DIR)?.split(",")?.map(::File) ?: emptyList()
        return examplesDir.flatMap { dir ->
            dir.walk().filter(IsJsonFile).toList()
        }
    }
}

/**
 * Orders scenarios by natural string order of their example names; toFeature uses it to sort
 * scenarios within each workflow topic.
 */
class ByExampleName: Comparator<SendReceiveScenario> {
    override fun compare(o1: SendReceiveScenario, o2: SendReceiveScenario): Int {
        return compareValues(o1.exampleName, o2.exampleName)
    }
}
