/*
 * Converts an AsyncAPI document into the pattern model: every channel becomes a ChannelPattern
 * whose publish and subscribe operations hold a MessagePattern built from the message payload and
 * header schemas. Each component schema becomes a named pattern. A schema reference elsewhere
 * becomes a DeferredPattern that a Resolver looks up among those named patterns. buildContract
 * drives everything: it converts the channels, then the components, then builds the resolver. It
 * then pairs same-named publish and subscribe examples into SendReceiveScenario objects and adds
 * scenarios loaded from JSON example files. IndexedGeneratedExamples turns each generated message
 * pattern into named examples.
 */
package io.ralraro.kafka.asyncapi.conversion

import com.asyncapi.schemas.asyncapi.AsyncAPISchema
import com.asyncapi.schemas.asyncapi.Reference
import com.asyncapi.v2._6_0.model.AsyncAPI
import com.asyncapi.v2._6_0.model.channel.ChannelItem
import com.asyncapi.v2._6_0.model.channel.Parameter
import com.asyncapi.v2._6_0.model.channel.message.Message
import com.asyncapi.v2._6_0.model.channel.message.OneOfMessages
import com.asyncapi.v2._6_0.model.channel.operation.Operation
import com.asyncapi.v2._6_0.model.component.Components
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import io.ralraro.conversions.OpenApiSpecification
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.BooleanPattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.DeferredPattern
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
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.kafka.async.AsyncFeature
import io.ralraro.kafka.avro.pattern.ChannelOperation
import io.ralraro.kafka.avro.pattern.ChannelPattern
import io.ralraro.kafka.avro.pattern.MessagePattern
import io.ralraro.kafka.example.KafkaMessage
import io.ralraro.kafka.example.MessageExample
import io.ralraro.kafka.example.OperationType
import io.ralraro.kafka.example.channel.ExampleProvider
import io.ralraro.kafka.example.channel.SendReceiveScenario
import java.io.File
import org.yaml.snakeyaml.Yaml

/**
 * Holds one parsed AsyncAPI model; sourcePath is null when built from a string, and that disables
 * example-file loading and gives every inline scenario the same file label.
 */
class AsyncApiSpec(private val asyncApi: AsyncAPI, private val sourcePath: String? = null) {

    companion object Loader {
        /**
         * The overlay is applied to the raw text before the asyncapi-key check, so an overlay can
         * affect whether the check passes; the path is kept as sourcePath.
         */
        fun loadFile(filePath: String, overlay: String = ""): AsyncApiSpec {
            val specText =
                OpenApiSpecification.applyOverlay(File(filePath).readText(), overlay)

            if (!hasAsyncApiKey(specText)) throw ContractException("Ignoring provided spec as it is not an async api spec")
            return AsyncApiSpec(parseAsyncApi(specText), filePath)
        }

        fun loadString(spec: String): AsyncApiSpec {
            return AsyncApiSpec(parseAsyncApi(spec))
        }

        /**
         * Rejects text without a top-level asyncapi key, normalises it with YamlNormalizer, and
         * then binds it into the AsyncAPI model with a Jackson mapper on a YAML factory.
         */
        private fun parseAsyncApi(specText: String): AsyncAPI {
            if (!hasAsyncApiKey(specText)) throw ContractException("Ignoring provided spec as it is not an async api spec")

            val clearYamlSpec = YamlNormalizer.normalizeYaml(specText)
            val mapper = ObjectMapper(YAMLFactory())
            return mapper.readValue(clearYamlSpec, AsyncAPI::class.java)
        }

        /**
         * Parses the text with SnakeYAML as a map and looks only at its top-level keys.
         */
        private fun hasAsyncApiKey(specText: String) =
            Yaml().load<Map<String, Any>>(specText).containsKey("asyncapi")
    }

    /**
     * The order is needed: the resolver is built from the converted components, and example-file
     * loading needs both the channels and that resolver. Component keys are wrapped in parentheses
     * to match the names used by DeferredPattern, e.g. schema Order becomes "(Order)".
     */
    fun buildContract(): AsyncFeature {
        val channels = convertChannels()
        val components = convertComponents(asyncApi.components)
        val resolver = createResolver(components)
        val exampleProviders = buildScenarios(channels, resolver)
        return AsyncFeature(sourcePath, channels, exampleProviders, components)
    }

    /**
     * Same check, normalisation and Jackson binding as parseAsyncApi, but the error message names
     * sourcePath.
     */
    private fun readAsyncApi(spec: String): AsyncAPI {
        if (!isAsyncApiSpec(spec)) throw ContractException("Ignoring $sourcePath as it is not an async api spec")

        val clearYamlSpec = YamlNormalizer.normalizeYaml(spec)
        val mapper = ObjectMapper(YAMLFactory())
        return mapper.readValue(clearYamlSpec, AsyncAPI::class.java)
    }

    private fun readAsyncApi(specFile: File): AsyncAPI = readAsyncApi(specFile.readText())

    private fun isAsyncApiSpec(spec: String) =
        Yaml().load<Map<String, Any>>(spec).containsKey("asyncapi")

    /**
     * Each message example of each operation becomes an AsyncExample carrying its channel and
     * operation key, and the examples are grouped by example name. A group yields a scenario only
     * if it has an example whose operation equals OperationType.PUBLISH's string and at least one
     * whose operation equals SUBSCRIBE's. For example, "ok" under publish on channel A and "ok"
     * under subscribe on B and C gives one scenario: send to A, expect on B and C.
     */
    private fun buildScenarios(channels: Map<String, ChannelPattern>, resolver: Resolver): List<ExampleProvider> {
        val sendReceiveScenario: List<ExampleProvider> = channels.flatMap { (channelName, channelPattern) ->
            channelPattern.operationPatterns.flatMap { (operationName, operationPattern) ->
                operationPattern.messages.map { example ->
                    AsyncExample(
                        example.name,
                        channelName,
                        operationName,
                        example.payload,
                        example.headers
                    )
                }
            }}.groupBy { asyncExample ->
                asyncExample.name
            }.mapNotNull { (scenarioName, asyncExamples) ->
                val publishExample =
                    asyncExamples.find { asyncExample -> asyncExample.operation == OperationType.PUBLISH.toString() }
                val subscribeExamples = asyncExamples.filter { asyncExample ->
                    asyncExample.operation == OperationType.SUBSCRIBE.toString()
                }

                // Groups lacking either side are dropped by mapNotNull; when several publish
                // examples share a name, find keeps the first.
                if (publishExample != null && subscribeExamples.isNotEmpty()) {
                    val fileNameWithoutExtension = File(sourcePath.orEmpty()).nameWithoutExtension
                    val sendMessage = KafkaMessage(
                        publishExample.channelName,
                        publishExample.payload,
                        publishExample.headers
                    )

                    val receiveMessages = subscribeExamples.map { subscribeExample ->
                        KafkaMessage(
                            subscribeExample.channelName,
                            subscribeExample.payload,
                            subscribeExample.headers
                        )
                    }

                    return@mapNotNull SendReceiveScenario(
                        fileNameWithoutExtension,
                        scenarioName,
                        sendMessage,
                        receiveMessages
                    )
                }
                null
            }

        // Example-file scenarios are added after the inline ones; the let yields null when there
        // is no sourcePath, and mapNotNull also drops any null returned by the loader.
        return sendReceiveScenario + loadExampleFiles().mapNotNull { exampleFile ->
            sourcePath?.let {
                SendReceiveScenario.loadExampleWithMessages(
                    exampleFile,
                    File(sourcePath).nameWithoutExtension,
                    channels,
                    resolver
                )
            }
        }
    }

    /**
     * Without a source path there is nothing to attach file examples to, so none are loaded.
     */
    private fun loadExampleFiles(): List<File> {
        if(sourcePath == null)
            return emptyList()

        // EXAMPLES_DIR holds a comma-separated list of directories, e.g. "a,b" gives two; each is
        // walked recursively and only regular files with a json extension are kept. An unset
        // property gives no files.
        val exampleDirs = System.getProperty("EXAMPLES_DIR")?.split(",")?.map { File(it) } ?: emptyList()
        return exampleDirs.flatMap {
            it.walk().filter { file ->
                file.isFile && file.extension == "json"
            }.toList()
        }
    }

    /**
     * Only the exact string "true" in EXTENDED_SCHEMA switches the resolver to
     * IgnoreUnexpectedKeys; any other value keeps the Resolver's default key check.
     */
    private fun createResolver(components: Map<String, Pattern>): Resolver {
        return if(System.getProperty("EXTENDED_SCHEMA") == "true")
            Resolver(newPatterns = components).withUnexpectedKeyCheck(IgnoreUnexpectedKeys)
        else Resolver(newPatterns = components)
    }

    /**
     * Only publish-side messages are used as seeds. The generate function turns each seed's
     * pattern and payload into a sequence of variants. Each variant is passed with its index to
     * IndexedGeneratedExamples, with exampleSource as the label, so the matching subscribe
     * examples are copied along.
     */
    private fun generateExamples(
        channels: Map<String, ChannelPattern>,
        resolver: Resolver,
        exampleSource: String,
        generate: (MessagePattern, String) -> Sequence<MessagePattern>
    ): List<AsyncExample> {
        val allExamples = channels.flatMap { (_, channelPattern) -> channelPattern.flattenMessages() }

        return allExamples.filter { example ->
            example.operation == OperationType.PUBLISH.toString()
        }.flatMap { example ->
            generate(example.messagePattern, example.payload)
                .flatMapIndexed(IndexedGeneratedExamples(exampleSource, example, resolver, allExamples))
        }
    }

    /**
     * A component given as a Reference is resolved to its target schema before conversion. Missing
     * components or schemas give an empty map.
     */
    private fun convertComponents(components: Components?) =
        components?.schemas?.mapValues { componentEntry ->
            val schemaOrReference = componentEntry.value

            convertSchema(
                when (schemaOrReference) {
                    is Reference -> resolveSchemaRef(schemaOrReference.ref)
                    else -> schemaOrReference as AsyncAPISchema
                }
            )
        }?.mapKeys { "(${it.key})" } ?: emptyMap()

    fun convertChannels(): Map<String, ChannelPattern> =
        asyncApi.channels.mapValues { convertChannel(it.value, it.key) }

    /**
     * Operations are keyed "publish" and "subscribe"; a channel declaring neither gets an empty
     * operation map.
     */
    private fun convertChannel(channelItem: ChannelItem, channelName: String): ChannelPattern {
        val description = channelItem.description.orEmpty()

        val operations = mutableMapOf<String, ChannelOperation>()

        channelItem.publish?.let { operations["publish"] = convertOperation(it, channelName, OperationType.PUBLISH.toString()) }

        channelItem.subscribe?.let { operations["subscribe"] = convertOperation(it, channelName, OperationType.SUBSCRIBE.toString()) }

        val parameters = convertParameters(channelItem.parameters)

        return ChannelPattern(operations, parameters, description)
    }

    private fun convertParameters(parameters: Map<String, Any>?): Map<String, Pattern> {
        return parameters?.mapValues { (parameterName, parameter) ->
            convertParameter(parameterName, parameter)
        } ?: emptyMap()
    }

    /**
     * A reference is looked up in components.parameters by its last path segment; if that entry is
     * missing, the !! throws a NullPointerException rather than a ContractException.
     */
    private fun convertParameter(parameterName: String, parameter: Any): Pattern {
        val schema = when (parameter) {
            is Reference -> {
                val parameterRef = parameter.refName()
                toSchema((asyncApi.components?.parameters?.get(parameterRef)!! as Parameter).schema)
            }

            is Parameter -> toSchema(parameter.schema)

            else -> throw ContractException("The type specified for $parameterName is not recognized,  currently inline parameter or reference is supported")
        }

        // A parameter schema holding a $ref is passed on with the ref's last segment as the
        // component schema name.
        return convertSchemaOrRef(parameterName, schema.ref?.lastPathSegment(), schema)
    }

    /**
     * With a name, the component schema is converted inline rather than as a DeferredPattern; e.g.
     * "#/components/schemas/Id" converts schemas["Id"] directly. Any path prefix is accepted.
     */
    private fun convertSchemaOrRef(parameterName: String, schemaName: String?, schema: AsyncAPISchema): Pattern {
        return if (schemaName != null) {
            convertSchema(asyncApi.components?.schemas?.get(schemaName)!! as AsyncAPISchema)
        } else {
            convertSchema(schema)
        }
    }

    private fun convertOperation(operation: Operation, topic: String, operationName: String): ChannelOperation {
        val operationId = operation.operationId.orEmpty()
        val description = operation.description.orEmpty()

        val(messagePattern, examples) = convertMessage(operation.message, topic, operationName)

        return ChannelOperation(messagePattern, examples, operationId, description)
    }

    /**
     * Each converter returns null when the message is not its kind, so the chain tries an inline
     * Message, then OneOfMessages, then a Reference, and the first match wins.
     */
    private fun convertMessage(
        message: Any?,
        topic: String,
        operation: String
    ): Pair<MessagePattern, List<MessageExample>> {
        val messageExists = message ?: throw ContractException("Message definition missing")

        return this.convertInlineMessage(messageExists, topic, operation)
            ?: this.convertOneOfMessages(messageExists, topic, operation)
            ?: this.convertMessageRef(messageExists, topic, operation)
            ?: throw ContractException("Message type not recognized, currently inline message, oneOf or reference supported")
    }

    /**
     * Looks the message up in components.messages by the reference's last segment. A missing
     * payload or header schema leaves that side of the MessagePattern null.
     */
    private fun convertMessageRef(
        messageDefinition: Any,
        topic: String,
        operation: String
    ): Pair<MessagePattern, List<MessageExample>>? {
        if (messageDefinition !is Reference)
            return null

        val messageRef = messageDefinition.refName()

        val message = asyncApi.components?.messages?.get(messageRef)!! as Message

        val payloadPattern =
            message.payload?.let { messagePayload -> convertSchema(toSchema(messagePayload)) }

        val headersPattern = message.headers?.let { convertHeaders(it) }

        val messagePattern = MessagePattern(payloadPattern, headersPattern)

        val examples =
            convertExamples(message, messagePattern, topic, operation)

        return Pair(messagePattern, examples)
    }

    private fun convertOneOfMessages(
        message: Any,
        topic: String,
        operation: String
    ): Pair<MessagePattern, List<MessageExample>>? {
        if (message !is OneOfMessages)
            return null

        val messageDefinitions = message.oneOf

        // Each alternative needs a name: a reference's last segment or the Message's own name,
        // which must be present or a ContractException is thrown.
        val namedMessageDefinitions = messageDefinitions.map {
            when (it) {
                is Reference -> it.refName() to it
                is Message -> it.messageName() to it
                else -> throw ContractException("OneOfMessages did not have a 200 response")
            }
        }

        // Prefers a message named like a 2xx response, otherwise falls back to the first one
        val successMessageDefinition = namedMessageDefinitions.firstOrNull { (name) ->
            name.startsWith("20")
        }?.second ?: messageDefinitions.first()

        // The chosen alternative is converted by recursing through convertMessage, so it may
        // itself be inline, a reference or another oneOf. An empty oneOf list makes first() throw
        // NoSuchElementException.
        return this.convertMessage(
            successMessageDefinition,
            topic,
            operation
        )
    }

    private fun convertInlineMessage(
        message: Any,
        topic: String,
        operation: String
    ): Pair<MessagePattern, List<MessageExample>>? {
        if (message !is Message)
            return null

        val payloadPattern =
            message.payload?.let { payload -> convertSchema(toSchema(payload)) }

        val headersPattern = message.headers?.let { convertHeaders(it) }

        val messagePattern = MessagePattern(payloadPattern, headersPattern)

        val examples =
            convertExamples(message, messagePattern, topic, operation)

        return Pair(messagePattern, examples)
    }

    /**
     * A header reference is looked up in components.schemas. If the schema found, or an inline
     * header schema, carries its own ref, convertHeadersOrRef follows it until it reaches a schema
     * without a ref.
     */
    private fun convertHeaders(headers: Any): Pattern {
        return when (headers) {
            is Reference -> {
                val schema = asyncApi.components?.schemas?.get(headers.refName())!! as AsyncAPISchema
                convertHeadersOrRef(schema.ref?.lastPathSegment(), schema)
            }

            is AsyncAPISchema -> convertHeadersOrRef(headers.ref?.lastPathSegment(), headers)

            else -> throw ContractException("Unsupported header type")
        }
    }

    private fun convertHeadersOrRef(schemaName: String?, schema: AsyncAPISchema): Pattern {
        return if (schemaName != null) {
            convertHeaders(asyncApi.components?.schemas?.get(schemaName)!! as AsyncAPISchema)
        } else {
            convertSchema(schema)
        }
    }

    /**
     * Every example must carry a payload or a NotImplementedError is thrown. Header values are
     * stringified with toString. Map and List payloads are serialised as JSON text, while scalars
     * go through a string template, e.g. 42 becomes "42". A missing example name falls back to an
     * empty name, and a message without examples gives an empty list.
     */
    private fun convertExamples(
        message: Message,
        messagePattern: MessagePattern,
        topic: String,
        operation: String
    ): List<MessageExample> {
        return message.examples?.map {
            if (it.payload == null) {
                throw NotImplementedError("Payload is not provided in one of the examples")
            }

            val headers = it.headers?.mapValues { header -> header.value.toString() } ?: emptyMap()

            when (it.payload) {
                is Map<*, *>, is List<*> -> MessageExample(
                    it.name ?: "",
                    ObjectMapper().writeValueAsString(it.payload),
                    messagePattern,
                    topic,
                    operation,
                    headers
                )

                else -> MessageExample(it.name ?: "", "${it.payload}", messagePattern, topic, operation, headers)
            }
        } ?: emptyList()
    }

    /**
     * Only the part after the last slash of the message name is kept.
     */
    private fun Message.messageName(): String {
        val messageRef = this.name ?: throw ContractException("Message name is missing")

        return messageRef.lastPathSegment()
    }

    private fun Reference.refName() = ref.lastPathSegment()

    /**
     * Handles only refs starting with "#/components/messages/". The message must exist, and its
     * payload schema is converted inline.
     */
    private fun convertMessageReference(ref: String?): Pattern? {
        if (ref == null)
            return null

        if (!ref.startsWith("#/components/messages/"))
            return null

        val definitionName = ref.lastPathSegment()

        val referenceExists = asyncApi.components?.messages?.containsKey(definitionName) == true

        if (!referenceExists)
            throw ContractException("The message schema with name $definitionName does not exist in the spec.")

        return convertSchema(resolveSchemaRef(ref))
    }

    /**
     * Accepts any non-null ref by its last segment, so it must run after the message check. The
     * named schema must exist in components.schemas. The result is a DeferredPattern resolved
     * later through the resolver, e.g. "#/components/schemas/Address" gives
     * DeferredPattern("(Address)").
     */
    private fun convertSchemaReference(ref: String?): Pattern? {
        if (ref == null)
            return null

        val definitionName = ref.lastPathSegment()

        val referenceExists = asyncApi.components?.schemas?.containsKey(definitionName) == true

        if (!referenceExists)
            throw ContractException("The schema with name $definitionName does not exist in the spec.")

        return DeferredPattern("($definitionName)")
    }

    /**
     * The first converter returning non-null wins: message ref, schema ref, oneOf, allOf, then
     * const or type. A schema with a ref therefore never has its other fields read.
     */
    private fun convertSchema(schema: AsyncAPISchema): Pattern {
        return convertMessageReference(schema.ref)
            ?: convertSchemaReference(schema.ref)
            ?: convertOneOf(schema.oneOf)
            ?: convertAllOf(schema)
            ?: convertByType(schema)
    }

    /**
     * Every allOf part, after flattening, contributes its own properties with its own required
     * list, and they are merged into one object pattern.
     */
    private fun convertAllOf(schema: AsyncAPISchema): Pattern? {
        schema.allOf ?: return null

        val mergedProperties = flattenAllOf(schema).fold(mutableMapOf<String, Pattern>()) { merged, part ->
            val properties = convertProperties(part, part.required.orEmpty())
            properties.forEach { (key, pattern) ->
                val cleanKey = SchemaUtils.stripNullableSuffix(key)
                // A property is skipped once its required form is already merged, so required wins
                // over optional. When stripNullableSuffix leaves the key unchanged, any optional
                // "key?" entry is replaced. For example, part one giving "name?" and part two
                // giving "name" ends with "name" only. A repeated required key keeps the first
                // part's pattern, while a repeated optional one keeps the last.
                if(!merged.containsKey(cleanKey)) {
                    if(cleanKey == key) {
                        merged.remove("$key?")
                        merged[key] = pattern
                    } else merged[key] = pattern
                }
            }
            merged
        }

        return mergedProperties.toJSONObjectPattern()
    }

    /**
     * Referenced parts are resolved and flattened recursively; inline parts are returned as they
     * stand, and a schema without allOf returns itself.
     */
    private fun flattenAllOf(schema: AsyncAPISchema): List<AsyncAPISchema> {
        val allOf = schema.allOf ?: return listOf(schema)

        return allOf.flatMap { component ->
            component.ref?.let { resolveSchemaRef(it).let(::flattenAllOf) } ?: listOf(component)
        }
    }

    /**
     * Handles a type given as a list with "null" plus exactly one other type, e.g.
     * ["string","null"]; two or more non-null types, or no "null", return null so that the caller
     * throws.
     */
    private fun convertNullableType(schema: AsyncAPISchema): Pattern? {
        val type = schema.type
        if (type !is ArrayList<*>) return null
        
        val types = type.toList()
        if (!types.contains("null")) return null

        val nonNullTypes = types.filter { it != "null" }
        if (nonNullTypes.size != 1) return null
        
        // The schema is copied through Jackson before type is overwritten, so the original schema
        // object keeps its list type.
        val nonNullSchema = ObjectMapper().convertValue(schema, AsyncAPISchema::class.java).apply { this.type = nonNullTypes.single() }
        val actualType = convertSchema(nonNullSchema)
        return AnyPattern(listOf(actualType, NullPattern))
    }
    
    /**
     * A const of string, number or boolean type becomes an exact-value pattern; a const of any
     * other type falls through to the type switch. Integer and number both map to NumberPattern.
     */
    private fun convertByType(schema: AsyncAPISchema) = schema.constValue?.let { constantValue ->
        when (constantValue) {
            is String -> ExactValuePattern(StringValue(constantValue))
            is Number -> ExactValuePattern(NumberValue(constantValue))
            is Boolean -> ExactValuePattern(BooleanValue(constantValue))
            else -> null
        }
    } ?: when (schema.type) {
        "string" -> {
            // Enum values are only honoured for strings, and each is stringified, so an enum of 1
            // and 2 matches "1" and "2".
            if (schema.enumValue != null)
                EnumPattern(schema.enumValue!!.map { StringValue("$it") })
            else
                StringPattern()
        }

        "integer" -> NumberPattern()
        "boolean" -> BooleanPattern()
        "number" -> NumberPattern()
        "object" -> convertObject(schema)
        "array" -> convertArray(schema)
        "null" -> NullPattern
        else -> {
            // A missing or unlisted type reaches here and is tried as a nullable list type before
            // a ContractException is thrown.
            convertNullableType(schema) ?: throw ContractException("No type was specified")
        }
     }

    /**
     * Each alternative is converted in full; an empty list gives an AnyPattern with no
     * alternatives.
     */
    private fun convertOneOf(schemas: List<AsyncAPISchema>?): Pattern? {
        if (schemas == null) return null

        val patterns = schemas.map { convertSchema(it) }

        return AnyPattern(patterns)
    }

    private fun convertArray(schema: AsyncAPISchema): Pattern {
        val items = schema.items

        // Referenced item schemas are resolved and converted inline rather than deferred; other
        // items go through toSchema, which turns a Reference into a ref-holding schema.
        return if (items is AsyncAPISchema && items.ref != null) {
            ListPattern(convertSchema(resolveSchemaRef(items.ref!!)))
        } else {
            ListPattern(convertSchema(toSchema(items)))
        }
    }

    private fun convertObject(schema: AsyncAPISchema): JSONObjectPattern {
        val required = schema.required.orEmpty()

        val properties = convertProperties(schema, required)

        return JSONObjectPattern(properties)
    }

    /**
     * Required properties keep their plain name and the others get a "?" suffix, e.g. required
     * ["id"] with properties id and note gives keys "id" and "note?".
     */
    private fun convertProperties(schema: AsyncAPISchema, required: List<String>): Map<String, Pattern> {
        val properties = schema.properties ?: emptyMap()

        return properties.map { (propertyName, propertySchema) ->
            val key = if (required.contains(propertyName)) {
                propertyName
            } else {
                "$propertyName?"
            }

            // Any Throwable from converting a property, including one from a nested property, is
            // wrapped so the message names the property key.
            val value = try {
                convertSchema(toSchema(propertySchema))
            } catch (t: Throwable) {
                throw ContractException("Error parsing key \"$propertyName\"", exceptionCause = t)
            }

            key to value
        }.toMap()
    }

    /**
     * Matches on whether the path contains the segment, not on a prefix. A message reference
     * yields that message's payload schema, and a schema entry that is itself a Reference is
     * followed recursively until a schema is reached.
     */
    private fun resolveSchemaRef(ref: String): AsyncAPISchema {
        val messageOrSchemaName = ref.lastPathSegment()

        return when {
            ref.contains("components/messages") -> {
                (asyncApi.components?.messages?.get(messageOrSchemaName)!! as Message).payload as AsyncAPISchema
            }

            ref.contains("components/schemas") -> {
                asyncApi.components?.schemas?.get(messageOrSchemaName).let { refOrSchema ->
                    if(refOrSchema is Reference) return resolveSchemaRef(refOrSchema.ref)
                    refOrSchema as AsyncAPISchema
                }
            }

            else -> throw ContractException("Referenced entity: $ref not found in either components/messages and component/schemas")
        }
    }

    // The parser hands a "$ref" on as a Reference: as a schema holding the ref, it is converted like the others
    private fun toSchema(schemaOrReference: Any?): AsyncAPISchema = when (schemaOrReference) {
        is Reference -> AsyncAPISchema().apply { ref = schemaOrReference.ref }
        else -> schemaOrReference as AsyncAPISchema
    }

    /**
     * Takes the text after the last slash, e.g. "#/components/schemas/Order" gives "Order"; text
     * without a slash is returned whole.
     */
    private fun String.lastPathSegment(): String {
        return this.split("/").last()
    }
}

/**
 * Used as the function for flatMapIndexed: the index and a generated pattern give a list of
 * examples for one publish seed, with examples holding every message example used to find its
 * subscribe partners.
 */
internal class IndexedGeneratedExamples(
    private val channelName: String,
    private val example: MessageExample,
    private val resolver: Resolver,
    private val examples: List<MessageExample>
) : (Int, MessagePattern) -> List<AsyncExample> {
    override fun invoke(i: Int, messagePattern: MessagePattern): List<AsyncExample> {
        // The name combines index, label and seed name, e.g. index 0, label src and example ok
        // give "[0] (src) ok", so variants of one seed stay distinct.
        val name = "[$i] ($channelName) ${example.name}"
        // When fillGeneratedValue returns null, the example falls back to an empty payload and no
        // headers.
        val generated = messagePattern.fillGeneratedValue(example, resolver)

        val generatedExample = AsyncExample(
            name,
            example.channelName,
            example.operation,
            generated?.payload ?: "",
            generated?.headers ?: emptyMap()
        )

        // Subscribe examples sharing the seed's name are copied under the new name, so each
        // variant keeps its expected replies; they come before the generated example in the
        // result.
        val srcExamples = examples.filter { it.name == example.name && it.operation == OperationType.SUBSCRIBE.toString() }
        val outputs: List<AsyncExample> =
            srcExamples.map { AsyncExample(name, it.channelName, it.operation, it.payload, it.headers) }

        return outputs + generatedExample
    }

}
