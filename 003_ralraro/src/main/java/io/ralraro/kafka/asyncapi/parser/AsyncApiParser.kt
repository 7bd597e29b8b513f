/*
 * Reads an AsyncAPI document from disk, applies an overlay to its text and maps it onto the
 * AsyncAPI 2.6 model, then turns its channels, operations, messages, parameters and component
 * schemas into pattern objects. The model is loaded once in the constructor, and every parse
 * method reads that held model, resolving "$ref" strings by their last path segment against
 * components/messages or components/schemas. toSpecData pairs the channel patterns with component
 * schemas keyed as "(Name)", the same form DeferredPattern uses to refer to them. getScenarios
 * builds on that context to make test bindings from each channel's publish operation, with
 * BindPatternToChannel doing the wrapping.
 */
package io.ralraro.kafka.asyncapi.parser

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
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.AnythingPattern
import io.ralraro.core.pattern.BooleanPattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.NumberPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.Row
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.pattern.toJSONObjectPattern
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.kafka.mock.AsyncAPITest as KafkaPatternBinding
import io.ralraro.kafka.message.SchemaContext
import io.ralraro.kafka.channel.ChannelDefinition
import io.ralraro.kafka.channel.ChannelPattern
import io.ralraro.kafka.channel.MessagePatterns
import org.yaml.snakeyaml.Yaml
import java.io.File

class AsyncApiParser(specPath: String, overlay: String = "") {
    /**
     * Loaded eagerly, so an unreadable file, a document without an asyncapi key, or a mapping
     * failure is thrown from the constructor itself.
     */
    private val asyncApi: AsyncAPI = loadAsyncApi(specPath, overlay)

    private fun loadAsyncApi(specPath: String, overlay: String): AsyncAPI {
        // The overlay is applied to the raw text before the asyncapi check, so the check and the
        // mapping both see the overlaid content.
        val asyncApiSpecContent = File(specPath).readText().let { OpenApiSpecification.applyOverlay(it, overlay) }
        // A document whose root mapping lacks an "asyncapi" key, such as an OpenAPI document, is
        // rejected with a ContractException.
        if (!isAsyncApiSpec(asyncApiSpecContent)) {
            throw ContractException(errorMessage = "Ignoring $specPath as it is not an async api spec")
        }
        val content = sanitize(asyncApiSpecContent)
        // The runtime types produced here (Reference, Message, OneOfMessages, AsyncAPISchema,
        // Parameter) are what the later is/as checks rely on.
        return ObjectMapper(YAMLFactory()).readValue(content, AsyncAPI::class.java)
    }

    private fun isAsyncApiSpec(asyncApiSpecContent: String): Boolean {
        val yaml = Yaml()
        // The cast assumes the root is a mapping; a scalar or list root throws a
        // ClassCastException instead of returning false.
        val parsed = yaml.load<Any>(asyncApiSpecContent) as Map<*, *>
        return "asyncapi" in parsed
    }

    /**
     * References inside channel payloads become DeferredPattern names such as "(Order)", which
     * match the keys of the components map built here.
     */
    fun toSpecData(): SchemaContext {
        val channels = parseChannels()
        val components = parseComponentSchemas(asyncApi.components)
        return SchemaContext(
            channels, components
        )
    }

    private fun parseComponentSchemas(components: Components?): Map<String, Pattern> {
        if (components == null) return emptyMap()
        // An entry that is itself a Reference is followed to its target first, so an alias entry
        // gets the target's pattern under its own name.
        return components.schemas?.mapValues { (_, it) ->
            val schema = if (it is Reference) resolveSchema(it.ref) else it as AsyncAPISchema
            parseSchema(schema)
        }?.mapKeys { (key, _) -> "($key)" } ?: emptyMap()
    }

    fun parseChannels(): Map<String, ChannelPattern> {
        // Keys are the channel names exactly as written in the spec.
        return asyncApi.channels.mapValues { parseChannel(it.value) }
    }

    private fun parseChannel(channel: ChannelItem): ChannelPattern {
        val channelDescription = channel.description ?: ""

        // An absent publish or subscribe gives null, which listOfNotNull drops, so a channel with
        // neither operation has an empty operation map.
        val publishDefinition =
            channel.publish?.let { operation -> parseOperation(operation) }
                ?.let { channelDefinition -> "publish" to channelDefinition }
        val subscribeDefinition =
            channel.subscribe?.let { operation -> parseOperation(operation) }
                ?.let { channelDefinition -> "subscribe" to channelDefinition }
        val operations = listOfNotNull(publishDefinition, subscribeDefinition).toMap()
        val parameters = parseParameters(channel.parameters)

        return ChannelPattern(operations, parameters, channelDescription)
    }

    private fun parseParameters(parameters: MutableMap<String, Any?>?): Map<String, Pattern> {
        return parameters?.mapValues { parameterDef ->
            val (key, value) = parameterDef
            parseParameter(key, value)
        } ?: emptyMap()
    }

    /**
     * A Reference is looked up in components/parameters by its last segment, while an inline
     * Parameter is used directly; in both cases the schema is resolved and any remaining "$ref" on
     * it redirects to a component schema.
     */
    private fun parseParameter(key: String, value: Any?): Pattern {
        if (value is Reference) {
            val ref = refName(reference = value)
            // The non-null cast throws if components/parameters has no entry with that name.
            val parameter = asyncApi.components?.parameters?.get(ref) as Parameter
            val schema = parameter.schema.let { if (it is Reference) resolveSchema(it.ref) else it as AsyncAPISchema }
            val refType = schema.ref?.split("/")?.last()
            return parseParameterSchema(key, refType, schema)
        } else if (value is Parameter) {
            val schema = value.schema.let { if (it is Reference) resolveSchema(it.ref) else it as AsyncAPISchema }
            val refType = schema.ref?.split("/")?.last()
            return parseParameterSchema(key, refType, schema)
        } else {
            // Anything other than a Reference or a Parameter is rejected here.
            throw ContractException("The type specified for $key is not recognized,  currently inline parameter or reference is supported")
        }
    }

    private fun parseParameterSchema(
        key: String,
        refType: String?,
        schema: AsyncAPISchema
    ): Pattern {
        if (refType != null) {
            // The !! means a refType missing from components/schemas throws rather than falling
            // back to the inline schema.
            val referredSchema = asyncApi.components?.schemas?.get(refType)!! as AsyncAPISchema
            return parseSchema(referredSchema)
        }
        return parseSchema(schema)
    }

    private fun parseOperation(operation: Operation): ChannelDefinition {
        val operationId = operation.operationId ?: ""
        val operationDescription = operation.description ?: ""
        // The example strings returned beside the patterns become ChannelDefinition's tags, which
        // getScenarios later turns into exact-value bindings.
        val (messagePatterns, exampleTags) = parseMessage(operation.message)
        return ChannelDefinition(messagePatterns, exampleTags, operationId, operationDescription)
    }

    private fun parseMessage(message: Any?): Pair<MessagePatterns, List<String>> {
        if (message == null) throw ContractException("Message definition missing")
        // Each helper returns null for a message type it does not handle, so the order is inline
        // Message, then oneOf, then Reference, and only a type matching none of them throws.
        return parseInlineMessage(message) ?:
        parseOneOfMessages(message) ?: parseReferencedMessage(message) ?:
        throw ContractException("Message type not recognized, currently inline message, oneOf or reference supported")
    }

    private fun parseReferencedMessage(message: Any): Pair<MessagePatterns, List<String>>? {
        return (message as? Reference)?.let {
            val ref = refName(it)
            val referencedMessage = asyncApi.components?.messages?.get(ref) as Message
            // Payload and headers are each optional, so either can be null inside MessagePatterns.
            val payloadPattern = referencedMessage.payload?.let { payload -> parsePayload(payload) }
            val headerPattern = referencedMessage.headers?.let { parseHeaders(it) }
            val tags = parseExamples(referencedMessage)
            MessagePatterns(
                payloadPattern,
                headerPattern
            ) to tags
        }
    }

    private fun parseOneOfMessages(message: Any): Pair<MessagePatterns, List<String>>? {
        if (message !is OneOfMessages) return null
        // Each oneOf entry is paired with a name: a Reference by its last path segment, an inline
        // Message by the last segment of its name field.
        val messagesMap = message.oneOf.map {
            it.let { value ->
                if (value is Reference) {
                    val name = refName(value)
                    name to value
                } else if (value is Message) {
                    getMessageName(value) to value
                } else {
                    throw ContractException("OneOfMessages did not have a 200 response")
                }
            }
        }
        // Prefer the message whose name starts with "20", otherwise fall back to the first one
        val responseSpecification = messagesMap.find { it.first.startsWith("20") }
        // With names ["error", "201Created"] the second entry is chosen; with ["a", "b"] the first
        // raw entry is used. The choice goes back through parseMessage, so a nested oneOf is
        // handled the same way.
        val messageToBeParsed = if (responseSpecification == null) message.oneOf.first() else responseSpecification.second
        return parseMessage(messageToBeParsed)
    }

    private fun parseInlineMessage(message: Any): Pair<MessagePatterns, List<String>>? {
        return (message as? Message)?.let { m ->
            MessagePatterns(
                m.payload?.let { payload ->
                    parsePayload(payload)
                }, m.headers?.let { parseHeaders(it) }
            ) to parseExamples(m)
        }
    }

    private fun parsePayload(payload: Any): Pattern? {
        return if (payload is Reference) {
            parseReference(payload)
        } else {
            parseSchema(payload as AsyncAPISchema)
        }
    }

    /**
     * A header Reference is looked up in components/schemas, not components/messages, by its last
     * segment.
     */
    private fun parseHeaders(headers: Any): Pattern {
        if (headers is Reference) {
            val ref = refName(headers)
            val schema = asyncApi.components?.schemas?.get(ref) as AsyncAPISchema
            val refType = schema.ref?.split("/")?.last()
            return parseHeaderSchema(refType, schema)
        } else if (headers is AsyncAPISchema) {
            val refType = headers.ref?.split("/")?.last()
            return parseHeaderSchema(refType, headers)
        }
        throw ContractException("Unsupported header type")
    }

    private fun parseHeaderSchema(
        refType: String?,
        schema: AsyncAPISchema
    ): Pattern {
        if (refType != null) {
            val referredSchema = asyncApi.components?.schemas?.get(refType)!! as AsyncAPISchema
            // Going back through parseHeaders means a chain of schema refs is followed until a
            // schema without a ref is reached.
            return parseHeaders(referredSchema)
        }
        return parseSchema(schema)
    }

    /**
     * Map or List payloads are written as JSON text, so {id: 1} becomes {"id":1}; scalars use
     * toString, and null payloads are dropped by mapNotNull.
     */
    private fun parseExamples(message: Message): List<String> {
        return message.examples?.mapNotNull { example ->
            val payload = example.payload
            if (payload is Map<*, *> || payload is List<*>) {
                ObjectMapper().writeValueAsString(payload)
            } else {
                payload?.toString()
            }
        } ?: emptyList()
    }


    private fun getMessageName(message: Message): String {
        return message.name?.let { lastRefSegment(it) } ?: throw ContractException("Message name is missing")
    }

    private fun refName(reference: Reference): String {
        return lastRefSegment(reference.ref)
    }

    private fun parseMessageRef(ref: String?): Pattern? {
        // Only refs under "#/components/messages/" are expanded in place, through the message
        // payload; every other ref falls through to deferredPattern.
        if (ref == null || !ref.startsWith("#/components/messages/")) return null
        val schema = resolveSchema(ref)
        return parseSchema(schema)
    }

    /**
     * The name is the last ref segment in parentheses, so "#/components/schemas/Order" becomes
     * "(Order)", matching the keys from parseComponentSchemas.
     */
    private fun deferredPattern(ref: String?): Pattern? =
        if (ref == null) null else DeferredPattern("(${lastRefSegment(ref)})")

    /**
     * The order of the chain sets precedence: message ref, any other ref, oneOf, allOf, const,
     * then type. A schema with a ref ignores all its other keywords.
     */
    private fun parseSchema(schema: AsyncAPISchema): Pattern {
        return parseMessageRef(schema.ref)
            ?: deferredPattern(schema.ref)
            ?: parseOneOf(schema.oneOf)
            ?: parseAllOf(schema)
            ?: parseTypedSchema(schema)
    }

    private fun parseReference(reference: Reference): Pattern? {
        return parseMessageRef(reference.ref) ?: deferredPattern(reference.ref)
    }

    private fun parseAllOf(schema: AsyncAPISchema): Pattern? {
        if (schema.allOf == null) return null

        // Every flattened member contributes its own properties, with "?" marking keys that member
        // does not list as required.
        return flattenAllOf(schema)
            .map { s -> parseProperties(s, s.required ?: emptyList()) }
            .fold(emptyMap<String, Pattern>()) { acc, props ->
                props.entries.fold(acc) { inner, (key, value) ->
                    val baseKey = removeNullableSuffix(key)

                    // A required key replaces an optional one of the same name and is never replaced itself
                    when {
                        // Example: parts giving "id?" then "id" hit the next branch, so "id?" is
                        // removed and "id" added; "id" then "id?" keeps "id"; "x?" twice keeps the
                        // later one.
                        baseKey in inner -> inner
                        baseKey == key -> (inner - "$baseKey?") + (key to value)
                        else -> inner + (key to value)
                    }
                }
            }
            .let { merged -> toJSONObjectPattern(merged) }
    }

    private fun flattenAllOf(schema: AsyncAPISchema): List<AsyncAPISchema> {
        // A schema without allOf is a one-element list. Ref children are resolved and flattened
        // further, while inline children are kept as they are, even if they carry their own allOf.
        val allOf = schema.allOf ?: return listOf(schema)
        return allOf.flatMap { child ->
            child.ref
                ?.let { resolveSchema(it) }
                ?.let(::flattenAllOf)
                ?: listOf(child)
        }
    }

    private fun parseNullableType(schema: AsyncAPISchema): Pattern? {
        // Handles type arrays such as ["string", "null"]; a plain string type or a non-array
        // returns null here.
        val rawTypes = schema.type as? ArrayList<*> ?: return null
        val types = rawTypes.toList()
        if ("null" !in types) {
            return null
        }
        val supportedTypes = types.filterNot { it == "null" }
        // Exactly one non-null type is allowed; ["string", "integer", "null"] returns null, and
        // parseTypedSchema then throws.
        if (supportedTypes.size != 1) return null
        // convertValue makes a copy whose type is the single remaining type, leaving the original
        // schema as it was; ["integer", "null"] becomes AnyPattern of NumberPattern and
        // NullPattern.
        val pattern = parseSchema(ObjectMapper().convertValue(schema, AsyncAPISchema::class.java).apply { type = supportedTypes.single() })
        return AnyPattern(listOf(pattern, NullPattern))
    }

    private fun parseTypedSchema(schema: AsyncAPISchema): Pattern {
        // A const takes precedence over the type, and only string, number and boolean consts
        // become exact values.
        return parseConstValue(schema.constValue) ?: when (schema.type) {
            "string" -> StringPattern()
            "integer" -> NumberPattern()
            "boolean" -> BooleanPattern()
            "number" -> NumberPattern()
            "object" -> parseObject(schema)
            "array" -> parseArray(schema)
            "null" -> NullPattern
            // A schema with no type matches any value.
            null -> AnythingPattern
            else -> parseNullableType(schema)
                ?: throw ContractException("No type was specified")
        }
    }

    private fun parseConstValue(value: Any?): Pattern? {
        return when (value) {
            is String -> ExactValuePattern(StringValue(value))
            is Number -> ExactValuePattern(NumberValue(value))
            is Boolean -> ExactValuePattern(BooleanValue(value))
            else -> null
        }
    }

    private fun parseOneOf(schemas: List<AsyncAPISchema>?): Pattern? {
        if (schemas == null) return null
        // Every alternative is parsed in full into the AnyPattern; no discriminator is consulted.
        return AnyPattern(schemas.map { parseSchema(it) })
    }

    private fun parseArray(schema: AsyncAPISchema): Pattern {
        // items must be a single schema object or the cast fails. A ref in items becomes a
        // DeferredPattern directly, so even a message ref there is deferred rather than expanded.
        val items = schema.items as AsyncAPISchema
        val itemPattern = deferredPattern(items.ref) ?: parseSchema(items)
        return ListPattern(itemPattern)
    }

    private fun parseObject(schema: AsyncAPISchema): JSONObjectPattern {
        val properties = parseProperties(schema, schema.required ?: emptyList())
        return JSONObjectPattern(properties)
    }

    private fun parseProperties(
        schema: AsyncAPISchema,
        requiredFields: List<String>
    ): Map<String, Pattern> {
        return (schema.properties ?: emptyMap()).map { (key, propSchema) ->
            val patternKey = if (requiredFields.contains(key)) key else "$key?"
            val pattern = try {
                parseSchema(propSchema as AsyncAPISchema)
            } catch (exception: Throwable) {
                throw ContractException("Error parsing key \"$key\"", exceptionCause = exception)
            }
            patternKey to pattern
        }.toMap()
    }

    /**
     * Lookups use only the last segment. A message ref resolves to that message's payload,
     * following a payload Reference onward; a schema entry that is a Reference is followed again.
     * Refs naming neither section throw.
     */
    private fun resolveSchema(ref: String): AsyncAPISchema {
        val refName = lastRefSegment(ref)
        return if (ref.contains("components/messages")) {
            val message = asyncApi.components?.messages?.get(refName) as Message
            val payload = message.payload
            if (payload is AsyncAPISchema) payload
            else resolveSchema((payload as Reference).ref)
        } else if (ref.contains("components/schemas")) {
            when (val schema = asyncApi.components?.schemas?.get(refName)) {
                is Reference -> resolveSchema(schema.ref)
                else -> schema as AsyncAPISchema
            }
        } else {
            throw ContractException("Referenced entity: $ref not found in either components/messages and component/schemas")
        }
    }

    private fun lastRefSegment(ref: String): String = ref.split("/").last()

    fun getScenarios(): List<KafkaPatternBinding> {
        val specData = toSpecData()
        return specData.channels.keys.flatMap { name ->
            val channelPattern = specData.channels[name]!!
            val publishDefinition = channelPattern.operationPatterns["publish"]
            val payloadPattern = publishDefinition?.patterns?.payloadPattern
            // Only the publish operation is used. When it has examples, each example string is
            // parsed by the payload pattern into an exact value; with no payload pattern
            // mapNotNull yields no bindings for those examples.
            if (publishDefinition != null && publishDefinition.tags.isNotEmpty()) {
                publishDefinition.tags.mapNotNull { value ->
                    payloadPattern?.let {
                        KafkaPatternBinding(
                            name,
                            ExactValuePattern(it.parse(value, specData.resolver)),
                            specData.resolver
                        )
                    }
                }
            } else if (payloadPattern != null) {
                // Without examples, each variant that newBasedOn generates from an empty Row
                // becomes one binding for this channel.
                payloadPattern.newBasedOn(Row(), specData.resolver).map(BindPatternToChannel(name, specData)).toList()
            } else {
                emptyList()
            }
        }
    }

}

/**
 * A function object, so it can be passed straight to map; it binds each generated pattern to the
 * channel name and the context's resolver.
 */
internal class BindPatternToChannel(
    private val name: String,
    private val schemaContext: SchemaContext
) : (ReturnValue<Pattern>) -> KafkaPatternBinding {
    override fun invoke(value: ReturnValue<Pattern>): KafkaPatternBinding =
        KafkaPatternBinding(name, value.value, schemaContext.resolver)
}
