/*
 * Turns an AsyncAPI document into this program's contract model: each channel becomes a
 * ChannelPattern holding publish and subscribe OperationPatterns, and each of those holds a
 * MessagePattern plus its inline examples. Schema conversion runs through schemaPattern, which
 * tries a message reference, then a schema reference (kept as a DeferredPattern), then oneOf, then
 * allOf, then the declared type, and many helpers recurse back into it. Component schemas become
 * patterns keyed "(Name)" so a Resolver can expand those deferred references later. toAsyncFeature
 * ties everything together: it builds channel patterns, component patterns, the resolver, and then
 * scenarios from paired inline examples plus JSON example files found under configured
 * directories.
 */
package io.ralraro.async.spec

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
import io.ralraro.async.feature.AsyncFeature
import io.ralraro.async.models.KafkaMessage
import io.ralraro.async.models.MessageExample
import io.ralraro.async.models.OperationType
import io.ralraro.async.patterns.ChannelPattern
import io.ralraro.async.patterns.MessagePattern
import io.ralraro.async.patterns.OperationPattern
import io.ralraro.async.scenario.AsyncScenario
import io.ralraro.async.scenario.SendReceiveScenario
import io.ralraro.async.utils.EXAMPLES_DIR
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
import io.ralraro.kafka.Initializer
import java.io.File
import org.yaml.snakeyaml.Yaml

/**
 * Name of a system property; createResolver ignores unexpected keys only when this property is
 * exactly "true".
 */
const val EXTENDED_SCHEMA = "EXTENDED_SCHEMA"

/**
 * Strips the single trailing "?" that propertyPatterns adds to optional keys, so "name?" becomes
 * "name" and "name" stays unchanged.
 */
fun withoutOptionality(key: String): String {
    return key.removeSuffix("?")
}

/**
 * Holds the parsed document and optional source path read-only; the path is used only for scenario
 * naming and for finding external example files.
 */
class AsyncApiSpecification(spec: AsyncAPI, asyncSpecFilePath: String? = null) {
    private val asyncApi: AsyncAPI = spec
    private val specFilePath: String? = asyncSpecFilePath

    /**
     * Runs on every construction, so it has already run before any conversion method is called.
     */
    init {
        Initializer.initialize()
    }

    companion object {
        /**
         * The overlay is merged into the raw text before the "asyncapi" key check, and the default
         * empty overlay is passed through as is; the file path is kept so external examples and
         * scenario names can be derived from it.
         */
        fun fromFile(asyncApiFilePath: String, overlayContent: String = ""): AsyncApiSpecification {
            val specContent = OpenApiSpecification.applyOverlay(File(asyncApiFilePath).readText(), overlayContent)
            if (!isAsyncApiSpec(specContent)) throw ContractException("Ignoring provided spec as it is not an async api spec")

            val asyncApi = parseSpec(specContent)
            return AsyncApiSpecification(asyncApi, asyncApiFilePath)
        }

        /**
         * Without a path, buildScenarios adds no file-based scenarios and pub/sub scenarios get an
         * empty file name.
         */
        fun fromSpec(specContent: String): AsyncApiSpecification {
            val asyncApi = parseSpec(specContent)
            return AsyncApiSpecification(asyncApi, null)
        }

        private fun parseSpec(specContent: String): AsyncAPI {
            // Repeating the check here makes fromSpec enforce it as well; on the fromFile path it
            // runs a second time.
            if (!isAsyncApiSpec(specContent)) throw ContractException("Ignoring provided spec as it is not an async api spec")

            // The text goes through massageSpecIntoParseableForm before Jackson's YAML mapper
            // binds it to the AsyncAPI model.
            val parseable = massageSpecIntoParseableForm(specContent)
            return ObjectMapper(YAMLFactory()).readValue(parseable, AsyncAPI::class.java)
        }

        /**
         * Only the top-level key is checked; a document whose root is not a YAML mapping makes the
         * cast throw instead of returning false.
         */
        private fun isAsyncApiSpec(yamlContent: String) = (Yaml().load(yamlContent) as Map<*, *>).containsKey("asyncapi")
    }

    /**
     * Order matters: the resolver needs the component patterns, and scenarios need both the
     * channel patterns and that resolver.
     */
    fun toAsyncFeature(): AsyncFeature {
        val channelPatterns = toChannelPatterns()
        val componentPatterns = componentSchemaPatterns(asyncApi.components)
        val scenarios = buildScenarios(channelPatterns, createResolver(componentPatterns))
        return AsyncFeature(specFilePath, channelPatterns, scenarios, componentPatterns)
    }

    fun toChannelPatterns(): Map<String, ChannelPattern> {
        // Keys are the channel names exactly as written in the document.
        return this.asyncApi.channels.mapValues { (channelName, channelItem) ->
            toChannelPattern(channelItem, channelName)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun componentSchemaPatterns(components: Components?): Map<String, Pattern> {
        if (components == null) return emptyMap()

        val schemas = components.schemas ?: return emptyMap()
        return (schemas.mapValues { (_, schema) ->
            when (schema) {
                is Reference -> resolveSchemaRef(schema.ref)
                else -> schema as AsyncAPISchema
            }
        }
            .mapKeys { "(${it.key})" })
            .mapValues { schemaPattern(it.value) }
    }

    /**
     * Produces at most two operations keyed "publish" and "subscribe"; an absent one is dropped by
     * filterNotNull, and a missing description becomes "".
     */
    private fun toChannelPattern(channelItem: ChannelItem, channelName: String): ChannelPattern {
        val description = channelItem.description ?: ""
        val publishOperation = channelItem.publish?.let {
            "publish" to toOperationPattern(
                it,
                channelName,
                OperationType.PUBLISH.toString()
            )
        }
        val subscribeOperation = channelItem.subscribe?.let {
            "subscribe" to toOperationPattern(
                it,
                channelName,
                OperationType.SUBSCRIBE.toString()
            )
        }
        val operations = listOf(publishOperation, subscribeOperation).filterNotNull().toMap()
        val parameters = parameterPatterns(channelItem.parameters)
        return ChannelPattern(operations, parameters, description)
    }

    @Suppress("UNCHECKED_CAST")
    private fun parameterPatterns(parameters: Map<String, Any>?): Map<String, Pattern> {
        // Without parameters the result is an empty map; otherwise each entry is converted by
        // name.
        if (parameters == null) return emptyMap()

        return parameters.mapValues { (parameterName, parameter) -> parameterPattern(parameterName, parameter) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun parameterPattern(parameterName: String, parameter: Any): Pattern {
        if (parameter is Reference) {
            val name = referenceName(parameter)
            val resolvedParameter = asyncApi.components?.parameters?.get(name)!! as Parameter
            val schema = resolvedParameter.schema!!.let { it as? AsyncAPISchema ?: resolveSchemaRef((it as Reference).ref) }
            val schemaName = schema.ref?.split("/")?.last()
            return referencedSchemaPattern(parameterName, schemaName, schema)
        }

        if (parameter is Parameter) {
            val schema = parameter.schema!!.let { it as? AsyncAPISchema ?: resolveSchemaRef((it as Reference).ref) }
            val schemaName = schema.ref?.split("/")?.last()
            return referencedSchemaPattern(parameterName, schemaName, schema)
        }

        throw ContractException("The type specified for $parameterName is not recognized,  currently inline parameter or reference is supported")
    }

    /**
     * A non-null schemaName takes precedence: the named component in components.schemas is
     * converted and the passed schema is ignored. If both are null, !! throws.
     */
    private fun referencedSchemaPattern(
        parameterName: String,
        schemaName: String?,
        schema: AsyncAPISchema?
    ): Pattern {
        if (schemaName != null) {
            val resolvedSchema = asyncApi.components?.schemas?.get(schemaName)!! as AsyncAPISchema
            return schemaPattern(resolvedSchema)
        }
        return schemaPattern(schema!!)
    }

    private fun toOperationPattern(operation: Operation, channelName: String, operationType: String): OperationPattern {
        // Missing id and description default to empty strings.
        val operationId = operation.operationId ?: ""
        val description = operation.description ?: ""
        val (message, examples) = messageAndExamples(operation.message, channelName, operationType)
        return OperationPattern(message, examples, operationId, description)
    }

    private fun messageAndExamples(
        messageRef: Any?,
        channelName: String,
        operationType: String
    ): Pair<MessagePattern, List<MessageExample>> {
        // The three helpers each return null when messageRef is not their type, so the first
        // matching shape wins: inline Message, then OneOfMessages, then Reference.
        if (messageRef == null) throw ContractException("Message definition missing")

        return inlineMessageAndExamples(messageRef, channelName, operationType)
            ?: oneOfMessageAndExamples(messageRef, channelName, operationType)
            ?: referencedMessageAndExamples(messageRef, channelName, operationType)
            ?: throw ContractException("Message type not recognized, currently inline message, oneOf or reference supported")
    }

    private fun referencedMessageAndExamples(
        messageRef: Any?,
        channelName: String,
        operationType: String
    ): Pair<MessagePattern, List<MessageExample>>? {
        // The message is looked up in components.messages by the last segment of its ref and must
        // exist. Its payload may be inline or a reference; a message without a payload yields a
        // null payload pattern.
        if (messageRef !is Reference) return null

        val referencedName = referenceName(messageRef)
        val message: Message = asyncApi.components?.messages?.get(referencedName)!! as Message
        val examples = message.examples
        val payloadPattern = message.payload?.let { schemaPattern(it as? AsyncAPISchema ?: resolveSchemaRef((it as Reference).ref)) }
        val headers = message.headers?.let { headerPattern(it) }

        val messagePattern = MessagePattern(payloadPattern, headers)

        val messageExamples = messageExamples(message, messagePattern, channelName, operationType)

        return Pair(messagePattern, messageExamples)
    }

    private fun oneOfMessageAndExamples(
        messageRef: Any?,
        channelName: String,
        operationType: String
    ): Pair<MessagePattern, List<MessageExample>>? {
        // Each alternative gets a name, either a reference's last segment or an inline message's
        // name. The first name starting with "20" is chosen, otherwise the first entry: with names
        // "200" and "404" the "200" entry is used. Re-entering messageAndExamples lets the chosen
        // entry be inline or a reference, and an empty oneOf list makes first() throw.
        if (messageRef !is OneOfMessages) return null

        val oneOfMessages = messageRef.oneOf
        val messages = oneOfMessages.map { oneOf ->
                when (oneOf) {
                    is Reference -> Pair(referenceName(oneOf), oneOf)
                    is Message -> Pair(messageName(oneOf), oneOf)
                    else -> throw ContractException("OneOfMessages did not have a 200 response")
                }
            }
        val messageResponse = messages.find { (statusCode, _) -> statusCode.startsWith("20") }?.second ?: oneOfMessages.first()

        return messageAndExamples(messageResponse, channelName, operationType)
    }

    private fun inlineMessageAndExamples(
        messageRef: Any?,
        channelName: String,
        operationType: String
    ): Pair<MessagePattern, List<MessageExample>>? {
        // Inline message: the payload may still be a reference, which resolveSchemaRef turns into
        // a concrete schema.
        if (messageRef !is Message) return null

        val payloadPattern = messageRef.payload?.let { schemaPattern(it as? AsyncAPISchema ?: resolveSchemaRef((it as Reference).ref)) }
        val headers = messageRef.headers?.let { headerPattern(it) }

        val messagePattern = MessagePattern(payloadPattern, headers)

        val messageExamples = messageExamples(messageRef, messagePattern, channelName, operationType)

        return Pair(messagePattern, messageExamples)
    }

    @Suppress("UNCHECKED_CAST")
    private fun headerPattern(headerRef: Any?): Pattern {
        if (headerRef is Reference) {
            val referencedName = referenceName(headerRef)
            val schema = asyncApi.components?.schemas?.get(referencedName)!! as AsyncAPISchema
            val schemaName = schema.ref?.split("/")?.last()
            return schemaPatternByName(schemaName, schema)
        }

        if (headerRef is AsyncAPISchema) {
            return schemaPatternByName(headerRef.ref?.split("/")?.last(), headerRef)
        }

        throw ContractException("Unsupported header type")
    }

    /**
     * Works with headerPattern by mutual recursion: a name means look it up and re-enter
     * headerPattern, and no name means convert the schema directly, with !! throwing when it is
     * null.
     */
    private fun schemaPatternByName(schemaName: String?, schema: AsyncAPISchema?): Pattern {
        if (schemaName != null) {
            val resolvedSchema = asyncApi.components?.schemas?.get(schemaName)!! as AsyncAPISchema
            return headerPattern(resolvedSchema)
        }
        return schemaPattern(schema!!)
    }

    @Suppress("UNCHECKED_CAST")
    private fun messageExamples(
        message: Message,
        messagePattern: MessagePattern,
        channelName: String,
        operationType: String
    ): List<MessageExample> {
        // No examples gives an empty list. Each example needs a payload or NotImplementedError is
        // thrown. Header values are stringified, and a missing name becomes "".
        val examples = message.examples ?: return emptyList()

        return examples.map {
            if (it.payload == null) {
                throw NotImplementedError("Payload is not provided in one of the examples")
            }

            val headers = (it.headers?.mapValues { (_, value) -> value.toString() } ?: emptyMap<String, String>())

            // Map and List payloads are serialised to JSON text; other payloads use toString, so a
            // payload of 42 becomes "42". Every example shares the message pattern, channel and
            // operation type passed in.
            when (it.payload) {
                is Map<*, *>, is List<*> -> MessageExample(
                    it.name ?: "",
                    ObjectMapper().writeValueAsString(it.payload),
                    messagePattern,
                    channelName,
                    operationType,
                    headers
                )

                else -> MessageExample(
                    it.name ?: "",
                    it.payload.toString(),
                    messagePattern,
                    channelName,
                    operationType,
                    headers
                )
            }
        }
    }

    private fun messageName(oneOf: Message): String {
        // A name is required here; only its last "/" segment is kept.
        return (oneOf.name ?: throw ContractException("Message name is missing")).split("/").last()
    }

    /**
     * For "#/components/messages/OrderPlaced" this gives "OrderPlaced".
     */
    private fun referenceName(messageRef: Reference) = (messageRef.ref).split("/").last()

    /**
     * Returns null for a null ref or one outside "#/components/messages/" so schemaPattern can try
     * the next rule. The key must exist among the messages, and the message payload is then
     * converted in full rather than deferred.
     */
    private fun messagePatternByRef(ref: String?): Pattern? {
        if (ref == null) return null
        if (!ref.startsWith("#/components/messages/")) return null

        val messageKey = ref.split("/").last()

        val messages = asyncApi.components?.messages
        if (messages?.containsKey(messageKey) != true) throw ContractException("The message schema with name $messageKey does not exist in the spec.")

        return schemaPattern(resolveSchemaRef(ref))
    }

    /**
     * Any other non-null ref becomes DeferredPattern("(Key)"), which the resolver matches against
     * the keys built in componentSchemaPatterns. The key must exist in components.schemas, and the
     * check looks only at the last segment.
     */
    private fun deferredSchemaPattern(ref: String?): Pattern? {
        if (ref == null) return null

        val schemaKey = ref.split("/").last()

        val schemas = asyncApi.components?.schemas
        if (schemas?.containsKey(schemaKey) != true) throw ContractException("The schema with name $schemaKey does not exist in the spec.")

        return DeferredPattern("($schemaKey)")
    }

    private fun schemaPattern(schema: AsyncAPISchema): Pattern {
        // Any schema with a ref stops at one of the first two rules, so its oneOf, allOf and type
        // are never read.
        return messagePatternByRef(schema.ref) ?: deferredSchemaPattern(schema.ref) ?: anyOfPattern(schema.oneOf) ?: allOfPattern(schema) ?: typedPattern(schema)
    }

    /**
     * Each flattened part is converted to a property map with its own required list, and the maps
     * are merged. Trace: if part 1 has optional "id?" and part 2 has required "id", then "id?" is
     * removed and "id" stored. If the required form comes first, the later "id?" is skipped. If
     * both parts are optional, the later part's pattern overwrites "x?".
     */
    private fun allOfPattern(schema: AsyncAPISchema): Pattern? {
        schema.allOf ?: return null
        val schemaList = flattenAllOf(schema)

        val allOfPatterns = schemaList.map { schema ->
            val required = schema.required ?: emptyList()
            propertyPatterns(schema, required)
        }
        // Keys seen first win; a required key replaces its optional form
        val reducedPattern = allOfPatterns.fold(mutableMapOf<String, Pattern>()) { acc, pattern ->
            for ((key, value) in pattern) {
                val plainKey = withoutOptionality(key)
                if (acc.containsKey(plainKey)) continue
                if (plainKey == key) {
                    acc.remove("$plainKey?")
                    acc[key] = value
                }
                else acc[key] = value
            }

            acc
        }

        return reducedPattern.toJSONObjectPattern()
    }

    /**
     * A schema without allOf stands for itself. Referenced parts are resolved and flattened
     * recursively; inline parts are kept as they are. For allOf [ref Base, inline P] where Base is
     * allOf [ref Id, inline B], the result is [Id, B, P].
     */
    private fun flattenAllOf(schema: AsyncAPISchema?): List<AsyncAPISchema> {
        val rootLevelSchema = schema?.allOf ?: return listOf(schema!!)

        return rootLevelSchema.flatMap {
            val ref = it.ref
            if (ref != null) {
                val componentSchema = resolveSchemaRef(ref)
                flattenAllOf(componentSchema)
            } else {
                listOf(it)
            }
        }
    }

    /**
     * Handles only a type list with "null" and exactly one other type: ["string","null"] gives
     * AnyPattern(StringPattern, NullPattern), while ["string","integer","null"] returns null. The
     * ObjectMapper copy leaves the original schema's type list untouched when the single type is
     * set.
     */
    private fun nullableUnionPattern(schema: AsyncAPISchema): Pattern? {
        val schemaTypes = schema.type as? ArrayList<*> ?: return null
        val typesList: List<Any?> = schemaTypes.toList()
        if ("null" !in typesList) return null

        val nonNullTypes = typesList.filter { it != "null" }
        if (nonNullTypes.size != 1) return null

        val nonNullSchema = ObjectMapper().convertValue(schema, AsyncAPISchema::class.java).apply { type = nonNullTypes.single() }
        val innerPattern = schemaPattern(nonNullSchema)
        return AnyPattern(listOf(innerPattern, NullPattern))
    }

    private fun typedPattern(schema: AsyncAPISchema): Pattern {
        // A string, number or boolean const yields an exact-value pattern whatever the declared
        // type is. String enums become EnumPattern with each value stringified, and "integer" and
        // "number" both map to NumberPattern.
        return constValuePattern(schema.constValue) ?: when (schema.type) {
            "string" -> if (schema.enumValue != null) {
                EnumPattern(
                    schema.enumValue!!.map { StringValue(it.toString()) }
                )
            } else {
                StringPattern()
            }

            "integer" -> NumberPattern()
            "boolean" -> BooleanPattern()
            "number" -> NumberPattern()
            "object" -> objectPattern(schema)
            "array" -> arrayPattern(schema)
            "null" -> NullPattern
            else -> {
                // Reached for a missing or unrecognised type; anything other than a single-type
                // nullable union throws.
                nullableUnionPattern(schema)
                    ?: throw ContractException("No type was specified")
            }
        }
    }

    private fun constValuePattern(constValue: Any?): Pattern? {
        // Any other const, including null, returns null so the declared type decides.
        return when (constValue) {
            is String -> ExactValuePattern(StringValue(constValue))
            is Number -> ExactValuePattern(NumberValue(constValue))
            is Boolean -> ExactValuePattern(BooleanValue(constValue))
            else -> null
        }
    }

    /**
     * Reads the schema's oneOf list and converts each alternative into one branch of an
     * AnyPattern.
     */
    private fun anyOfPattern(listOfOneOfSchema: List<AsyncAPISchema>?): Pattern? {
        if (listOfOneOfSchema == null) return null

        return AnyPattern(listOfOneOfSchema.map { schemaPattern(it) })
    }

    private fun arrayPattern(schema: AsyncAPISchema): Pattern {
        // Items must be an inline schema object. A ref in items is resolved and converted from the
        // component's content, so the list item pattern is built in full rather than deferred.
        val itemsSchema = schema.items!! as AsyncAPISchema
        val refValue = itemsSchema.ref
        if (refValue != null) {
            val itemSchema = resolveSchemaRef(refValue)
            return ListPattern(schemaPattern(itemSchema))
        }
        val pattern = schemaPattern(itemsSchema)
        return ListPattern(pattern)
    }

    /**
     * Required names keep plain keys; all other properties get the "?" suffix in propertyPatterns.
     */
    private fun objectPattern(schema: AsyncAPISchema): JSONObjectPattern {
        val required = schema.required ?: emptyList()
        val schemaProperties = propertyPatterns(schema, required)
        return JSONObjectPattern(schemaProperties)
    }

    /**
     * With properties {id, note} and required [id], the result has keys "id" and "note?". Any
     * failure in a nested property, including a null property value, is rethrown with the key
     * name, so nested errors name each enclosing key.
     */
    private fun propertyPatterns(schema: AsyncAPISchema, required: List<String>): Map<String, Pattern> {
        val properties = schema.properties ?: emptyMap()
        return properties.map { property ->
            val key = property.key
            val value = property.value
            val patternKey = if (key in required) key else "$key?"
            val pattern =
                try {
                    schemaPattern(value!! as AsyncAPISchema)
                } catch (e: Throwable) {
                    throw ContractException(errorMessage = "Error parsing key \"$key\"", exceptionCause = e)
                }
            patternKey to pattern
        }.toMap()
    }

    /**
     * The target is chosen by substring: a message ref yields the message payload, which must be
     * an inline schema, while a schema ref follows chains of Reference components until it reaches
     * a concrete schema. Anything else throws.
     */
    private fun resolveSchemaRef(ref: String): AsyncAPISchema {
        val refKey = ref.split("/").last()

        if (ref.contains("components/messages")) {
            val message: Message = asyncApi.components?.messages?.get(refKey)!! as Message
            return message.payload!! as AsyncAPISchema
        }

        if (ref.contains("components/schemas")) {
            val component = asyncApi.components?.schemas?.get(refKey)

            return when (component) {
                is Reference -> resolveSchemaRef(component.ref)
                else -> component!! as AsyncAPISchema
            }
        }

        throw ContractException("Referenced entity: $ref not found in either components/messages and component/schemas")
    }

    private fun buildScenarios(
        channelPatterns: Map<String, ChannelPattern>,
        resolver: Resolver
    ): List<AsyncScenario> {
        // Empty when there is no spec path or no example directories are configured.
        val externalExamples = filesWithExternalisedExamples()

        // Flattens every operation's inline examples, tagging each with its channel and operation
        // key ("publish" or "subscribe").
        val examples = channelPatterns.flatMap { (channelName, channelPattern) ->
            channelPattern.operationPatterns.flatMap { patternOperation ->
                patternOperation.value.examples.map {
                    AsyncExample(
                        it.name,
                        channelName,
                        patternOperation.key,
                        it.payload,
                        it.headers
                    )
                }
            }
        }
        // File-based scenarios need a spec path for their name; files for which
        // SendReceiveScenario.from returns null are dropped.
        return examples.pubSubScenarios() + externalExamples.mapNotNull { file ->
            specFilePath?.let { SendReceiveScenario.from(file, File(it).nameWithoutExtension, channelPatterns, resolver) }
        }
    }

    private fun List<AsyncExample>.pubSubScenarios(): List<AsyncScenario> {
        // Examples are paired by name across channels. A group becomes a scenario only if it has a
        // publish example and at least one subscribe example, and only the first publish is used.
        // Example: "order" published on A and subscribed on B and C gives one scenario sending on
        // A and expecting messages on B and C.
        val grouped = groupBy { it.name }
        return grouped.values.mapNotNull { exampleGroup ->
            val publish = exampleGroup.find { it.operation == OperationType.PUBLISH.toString() }
            val subscribes = exampleGroup.filter { it.operation == OperationType.SUBSCRIBE.toString() }
            if (publish != null && subscribes.isNotEmpty()) {
                SendReceiveScenario(
                    specFilePath.orEmpty().let { File(it).nameWithoutExtension },
                    publish.name,
                    KafkaMessage(publish.channelName, publish.payload, publish.headers),
                    subscribes.map { KafkaMessage(it.channelName, it.payload, it.headers) })
            } else null
        }
    }

    /**
     * The property holds a comma-separated list of directories; each one is walked recursively to
     * collect JSON files.
     */
    private fun filesWithExternalisedExamples(): List<File> =
        if (specFilePath == null) emptyList()
        else {
            val exampleDirs: List<File> = System.getProperty(EXAMPLES_DIR)?.let {
                it.split(",").map { path -> File(path) }
            } ?: emptyList()

            exampleDirs.flatMap { dir ->
                dir.walk().filter(IsJsonFile).toList()
            }
        }

    private fun createResolver(patterns: Map<String, Pattern>): Resolver {
        // Any value other than exactly "true", including an absent property, keeps the default
        // unexpected-key handling.
        return if (System.getProperty(EXTENDED_SCHEMA) == "true") {
            Resolver(newPatterns = patterns).withUnexpectedKeyCheck(IgnoreUnexpectedKeys)
        } else {
            Resolver(newPatterns = patterns)
        }
    }
}

/**
 * Used as a filter predicate; the extension check is case-sensitive, so "a.JSON" is not matched.
 */
internal object IsJsonFile:(File) -> Boolean {
    override fun invoke(file: File): Boolean {
        return file.isFile && file.extension == "json"
    }
}
