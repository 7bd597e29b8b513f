/*
 * Turns an AsyncAPI YAML document into pattern objects and tests. The document is read, an overlay
 * is applied, it is rejected if it is not AsyncAPI, cleaned by massageSpecIntoParseableForm and
 * then bound with Jackson. Channels become ChannelPattern values whose publish and subscribe
 * operations each hold a MessagePattern and example payload strings, and component schemas become
 * patterns keyed "(Name)". Schema conversion tries message references, deferred references, oneOf,
 * allOf and then plain types, looking up references in asyncApi.components by the last path
 * segment. Parsing happens once in the constructor after Initializer.initialize(), and every later
 * call reads the parsed asyncApi field.
 */
package io.ralraro.kafka.mock.spec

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
import io.ralraro.kafka.Initializer
import io.ralraro.kafka.mock.AsyncAPITest
import io.ralraro.kafka.mock.AsyncFeature
import io.ralraro.kafka.mock.patterns.ChannelPattern
import io.ralraro.kafka.mock.patterns.MessagePattern
import io.ralraro.kafka.mock.patterns.OperationPattern
import org.yaml.snakeyaml.Yaml
import java.io.File

/**
 * Strips one trailing "?" that marks a key as optional, so "id?" becomes "id", while "id" stays
 * unchanged.
 */
fun withoutOptionality(key: String): String {
    return key.removeSuffix("?")
}

@Suppress("DEPRECATION")
class AsyncApiSpecification(asyncApiFile: String, overlayContent: String = "") {
    /**
     * Set once in init; channels and components for every conversion below are read from this
     * parsed model.
     */
    private val asyncApi: AsyncAPI

    init {
        Initializer.initialize()
        asyncApi = parseAsyncApi(asyncApiFile, overlayContent)
    }

    /**
     * Reads the file, applies the overlay, and checks for AsyncAPI. It then rewrites nullable and
     * example keys through massageSpecIntoParseableForm before Jackson binds the YAML to the
     * AsyncAPI model.
     */
    private fun parseAsyncApi(asyncApiFile: String, overlayContent: String): AsyncAPI {
        val spec = OpenApiSpecification.applyOverlay(File(asyncApiFile).readText(), overlayContent)
        // The check runs on the overlaid text, so a non-AsyncAPI document raises ContractException
        // instead of being bound.
        if (!isAsyncApiSpec(spec)) throw ContractException("Ignoring $asyncApiFile as it is not an async api spec")
        val modifiedSpecContent = massageSpecIntoParseableForm(spec)
        return ObjectMapper(YAMLFactory()).readValue(modifiedSpecContent, AsyncAPI::class.java)
    }

    /**
     * Only the presence of a top-level "asyncapi" key is checked, not its value.
     */
    private fun isAsyncApiSpec(spec: String): Boolean = Yaml().load<Map<*, *>>(spec).containsKey("asyncapi")

    fun toAsyncFeature(): AsyncFeature {
        val channelPatterns = toChannelPatterns()
        val componentPatterns = toComponentPatterns(asyncApi.components)

        return AsyncFeature(
            channelPatterns = channelPatterns,
            componentPatterns = componentPatterns
        )
    }

    /**
     * Each schema component is converted, following a Reference through resolveSchema first. Each
     * name is wrapped in parentheses, so "Order" becomes "(Order)", the same form
     * toDeferredPattern produces. Null components or schemas give an empty map.
     */
    private fun toComponentPatterns(components: Components?): Map<String, Pattern> {
        return components?.schemas?.mapValues { (_, value) ->
            val schema = if (value is Reference) {
                resolveSchema(value.ref)
            } else {
                value as AsyncAPISchema
            }

            schema.toSchemaPattern()
        }?.mapKeys { "(${it.key})" } ?: emptyMap()
    }

    /**
     * Keys are the channel names as written in the spec; generateTests uses them as topic names.
     */
    fun toChannelPatterns(): Map<String, ChannelPattern> {
        return asyncApi.channels.map { (key, value) ->
            key to toChannelPattern(value)
        }.toMap()
    }

    /**
     * Only operations present on the channel are added, so operationPatterns holds zero, one or
     * two entries. A missing description becomes "".
     */
    private fun toChannelPattern(item: ChannelItem): ChannelPattern {
        return ChannelPattern(
            operationPatterns = buildMap {
                if(item.publish != null) put("publish", toOperationPattern(item.publish!!))
                if(item.subscribe != null) put("subscribe", toOperationPattern(item.subscribe!!))
            },
            parameterPatterns = toParameterPatterns(item.parameters),
            description = item.description ?: "",
        )
    }

    private fun toParameterPatterns(entry: Map<String, Any>?): Map<String, Pattern> {
        if(entry == null)
            return emptyMap()

        return entry.mapValues { (key, value) ->
            toParameterPattern(key, value)
        }
    }

    /**
     * Accepts either a reference into components.parameters or an inline Parameter, and anything
     * else throws. The parameter's own schema may itself be a Reference, which resolveSchema
     * follows.
     */
    private fun toParameterPattern(name: String, value: Any?): Pattern {
        if (value is Reference) {
            val refName = getReferenceName(value)

            // The parameter is looked up by the ref's last segment, so
            // "#/components/parameters/userId" gives "userId".
            val parameter = asyncApi.components?.parameters?.get(refName) as Parameter
            val unresolvedSchema = parameter.schema as? AsyncAPISchema ?: resolveSchema((parameter.schema as Reference).ref)
            return toReferencedParameterPattern(name, unresolvedSchema.ref?.lastPathSegment(), unresolvedSchema)
        }

        if(value is Parameter) {
            val unresolvedSchema = value.schema as? AsyncAPISchema ?: resolveSchema((value.schema as Reference).ref)

            return toReferencedParameterPattern(name, unresolvedSchema.ref?.lastPathSegment(), unresolvedSchema)
        }

        throw ContractException("The type specified for $name is not recognized,  currently inline parameter or reference is supported")
    }

    /**
     * When the schema carries its own ref, the named component schema is converted in place of the
     * inline one. refName is the ref's last path segment.
     */
    private fun toReferencedParameterPattern(
        name: String, refName: String?, unresolvedSchema: AsyncAPISchema
    ): Pattern {
        return if (refName != null) {
            (asyncApi.components?.schemas?.get(refName)!! as AsyncAPISchema).toSchemaPattern()
        } else {
            unresolvedSchema.toSchemaPattern()
        }
    }

    /**
     * A missing operationId or description becomes ""; the message is required and converted with
     * its examples.
     */
    private fun toOperationPattern(operation: Operation): OperationPattern {
        val operationId = operation.operationId ?: ""
        val description = operation.description ?: ""
        val (messagePattern, examples) = operation.message.toMessagePattern()

        return OperationPattern(messagePattern, examples, operationId, description)
    }

    /**
     * The three converters each return null when the value is not their type, so inline Message is
     * tried first, then OneOfMessages, then Reference. A null message or any other type throws.
     */
    private fun Any?.toMessagePattern(): Pair<MessagePattern, List<String>> {
        if(this == null) {
            throw ContractException("Message definition missing")
        }

        return this.toInlineMessagePattern() ?: this.toOneOfMessagePattern() ?: this.toReferencedMessagePattern()
        ?: throw ContractException("Message type not recognized, currently inline message, " +
                "oneOf or reference supported")
    }

    private fun Any.toReferencedMessagePattern(): Pair<MessagePattern, List<String>>? {
        if (this !is Reference)
            return null

        val referenceName = getReferenceName(this)
        val message = asyncApi.components?.messages?.get(referenceName)!! as Message

        return Pair(
            MessagePattern(
                payloadPattern = message.payload?.toPayloadPattern(),
                headersPattern = message.headers?.toHeaderPattern(),
            ),
            getExamplePayloads(message)
        )
    }

    /**
     * Each alternative is named by its reference or message name, and the first name starting with
     * "20" (such as "200" or "201") is chosen. Otherwise the first alternative is used. Only that
     * one alternative is converted, recursively through toMessagePattern, so other alternatives
     * are dropped.
     */
    private fun Any.toOneOfMessagePattern(): Pair<MessagePattern, List<String>>? {
        if(this !is OneOfMessages)
            return null

        val responsesByCode = this.oneOf.map {
            when(it) {
                is Reference -> getReferenceName(it) to it
                is Message -> getMessageName(it) to it
                else -> throw ContractException("OneOfMessages did not have a 200 response")
            }
        }

        val matchingCodeAndResponse = responsesByCode.firstOrNull { (code, _) ->
            code.startsWith("20")
        }

        val firstMatchingResponse = matchingCodeAndResponse?.second ?: (this.oneOf.first())

        return firstMatchingResponse.toMessagePattern()
    }

    private fun Any.toInlineMessagePattern(): Pair<MessagePattern, List<String>>? {
        if(this !is Message)
            return null

        val examples = getExamplePayloads(this)

        return Pair(
            MessagePattern(
                payloadPattern = this.payload?.toPayloadPattern(),
                headersPattern = this.headers?.toHeaderPattern(),
            ),
            examples
        )
    }

    /**
     * A referenced payload becomes a message-payload or deferred pattern; anything else must be an
     * AsyncAPISchema.
     */
    private fun Any.toPayloadPattern(): Pattern? {
        return if (this is Reference) {
            this.toReferencePattern()
        } else {
            (this as AsyncAPISchema).toSchemaPattern()
        }
    }

    /**
     * A referenced header is looked up among component schemas. Both referenced and inline headers
     * then pass through resolveHeaderPattern, which follows any further ref on the schema.
     * Non-schema values throw.
     */
    private fun Any.toHeaderPattern(): Pattern? {
        if (this is Reference) {
            val referenceName = getReferenceName(this)
            val component = asyncApi.components?.schemas?.get(referenceName)!! as AsyncAPISchema
            val refName = component.ref?.lastPathSegment()
            return component.resolveHeaderPattern(refName)
        }

        if (this !is AsyncAPISchema) {
            throw ContractException("Unsupported header type")
        }

        val refName = this.ref?.lastPathSegment()
        return this.resolveHeaderPattern(refName)
    }

    /**
     * With a refName the named component goes back through toHeaderPattern, so chains of refs are
     * followed until a schema without ref is converted.
     */
    private fun AsyncAPISchema.resolveHeaderPattern(refName: String?): Pattern? {
        return if (refName != null) {
            (asyncApi.components?.schemas?.get(refName)!! as AsyncAPISchema).toHeaderPattern()
        } else {
            this.toSchemaPattern()
        }
    }

    /**
     * Map and list payloads are written as JSON text and other values with toString. Null payloads
     * are dropped by mapNotNull, and a message without examples gives an empty list.
     */
    private fun getExamplePayloads(message: Message) =
        message.examples?.mapNotNull {
            val payload = it.payload

            if (payload is Map<*, *> || payload is List<*>)
                ObjectMapper().writeValueAsString(payload)
            else
                payload?.toString()
        } ?: emptyList()

    private fun getMessageName(message: Message): String {
        return (message.name ?: throw ContractException("Message name is missing")).lastPathSegment()
    }

    private fun getReferenceName(reference: Reference): String =
        reference.ref.lastPathSegment()

    /**
     * Only refs under "#/components/messages/" are resolved here, to that message's payload
     * schema. Other refs return null so toSchemaPattern falls through to toDeferredPattern.
     */
    private fun toMessageReferencePattern(ref: String?): Pattern? {
        if (ref == null)
            return null

        if (!ref.startsWith("#/components/messages/"))
            return null

        return resolveSchema(ref).toSchemaPattern()
    }

    /**
     * Any non-null ref becomes a DeferredPattern named like the component keys. For example
     * "#/components/schemas/Order" gives "(Order)", which refers to the componentPatterns entry by
     * name instead of inlining it.
     */
    private fun toDeferredPattern(ref: String?): Pattern? {
        if (ref == null)
            return null

        return DeferredPattern(("(${ref.lastPathSegment()})"))
    }

    /**
     * Order matters: a schema with a ref always ends at a message or deferred pattern, so its
     * oneOf, allOf and type are not consulted. Then oneOf, allOf and the plain type are tried.
     */
    private fun AsyncAPISchema.toSchemaPattern(): Pattern {
        return toMessageReferencePattern(this.ref)
            ?: toDeferredPattern(this.ref)
            ?: this.oneOf.toAnyOfPattern()
            ?: this.toAllOfPattern()
            ?: this.toTypedPattern()
    }

    private fun Reference.toReferencePattern(): Pattern? {
        return toMessageReferencePattern(this.ref)
            ?: toDeferredPattern(this.ref)
    }

    /**
     * Flattens allOf into plain schemas, builds each one's property map from its own required
     * list, and merges them. A required key is kept once seen, and it replaces an earlier optional
     * form: "id?" followed by "id" ends as "id". A later "id?" after "id" is skipped, and a
     * repeated "id?" keeps the later pattern.
     */
    private fun AsyncAPISchema.toAllOfPattern(): Pattern? {
        if (this.allOf == null) return null
        val listOfProperties = this.flatten().map { it.toObjectProperties(it.required ?: emptyList()) }
        val consolidatedPatternPairs = listOfProperties.fold(emptyMap<String, Pattern>()) { acc, current ->
            current.entries.fold(acc) { acc2, (key, pattern) ->
                val keyWithoutOptionality = withoutOptionality(key)
                when {
                    acc2.containsKey(keyWithoutOptionality) -> acc2
                    keyWithoutOptionality == key -> (acc2 - "${keyWithoutOptionality}?") + (key to pattern)
                    else -> acc2 + (key to pattern)
                }
            }
        }
        return toJSONObjectPattern(consolidatedPatternPairs)
    }

    /**
     * Referenced allOf entries are resolved and flattened recursively; inline entries are kept as
     * they are, and a schema without allOf yields just itself.
     */
    private fun AsyncAPISchema.flatten(): List<AsyncAPISchema> {
        val allOf = this.allOf ?: return listOf(this)
        return allOf.flatMap {
            if(it.ref != null) resolveSchema(it.ref!!).flatten()
            else listOf(it)
        }
    }

    /**
     * Handles type lists such as ["null","string"] produced by massageSpecIntoParseableForm.
     * Exactly one non-null type is required, and the result is AnyPattern of that type's pattern
     * and NullPattern. Other shapes return null.
     */
    private fun AsyncAPISchema.toNullablePattern(): Pattern? {
        val type = this.type
        val types = when (type) {
            is ArrayList<*> -> {
                if (!type.contains("null")) return null
                else type
            }

            else -> return null
        }

        val nonNullTypeNames = types.filter { it != "null" }
        if (nonNullTypeNames.size != 1) return null
        val nonNullType = nonNullTypeNames.single()

        // The schema is copied through Jackson so the type can be set to the single type without
        // altering this schema.
        val nonNullSchema = ObjectMapper().convertValue(this, AsyncAPISchema::class.java).apply { this.type = nonNullType }
        return AnyPattern(listOf(nonNullSchema.toSchemaPattern(), NullPattern))
    }

    /**
     * A const value takes precedence over type. A missing type accepts anything, while an unknown
     * type, or a list not in the nullable form, throws ContractException.
     */
    private fun AsyncAPISchema.toTypedPattern(): Pattern {
        return this.constValue.toExactValuePattern() ?: when (this.type) {
            "string" -> StringPattern()
            "integer" -> NumberPattern()
            "boolean" -> BooleanPattern()
            "number" -> NumberPattern()
            "object" -> toObjectPattern(this)
            "array" -> this.toArrayPattern()
            "null" -> NullPattern
            null -> AnythingPattern
            else -> this.toNullablePattern()
                ?: throw ContractException("No type was specified")
        }
    }

    /**
     * Only String, Number and Boolean const values become exact-value patterns; any other const
     * returns null and the type decides.
     */
    private fun Any?.toExactValuePattern(): Pattern? {
        return when (this) {
            is String -> ExactValuePattern(StringValue(this))
            is Number -> ExactValuePattern(NumberValue(this))
            is Boolean -> ExactValuePattern(BooleanValue(this))
            else -> null
        }
    }

    /**
     * A null oneOf returns null so toSchemaPattern moves on to allOf; otherwise every alternative
     * is converted into one AnyPattern.
     */
    private fun List<AsyncAPISchema>?.toAnyOfPattern(): Pattern? {
        if (this == null)
            return null

        return AnyPattern(this.map { it.toSchemaPattern() })
    }

    /**
     * Any ref on items, including a message ref, becomes a DeferredPattern here rather than being
     * resolved through toMessageReferencePattern.
     */
    private fun AsyncAPISchema.toArrayPattern(): Pattern {
        val unresolvedSchema = this.items as AsyncAPISchema
        val deferredPattern = toDeferredPattern(unresolvedSchema.ref)
        val typeInfo = deferredPattern ?: unresolvedSchema.toSchemaPattern()
        return ListPattern(typeInfo)
    }

    private fun toObjectPattern(schema: AsyncAPISchema): JSONObjectPattern {
        val required = schema.required ?: emptyList()
        val properties = schema.toObjectProperties(required)
        return JSONObjectPattern(properties)
    }

    /**
     * Keys not in required get a "?" suffix: with required ["id"] and properties id and name the
     * map has "id" and "name?". A failure is rethrown naming the key.
     */
    private fun AsyncAPISchema.toObjectProperties(required: List<String>): Map<String, Pattern> {
        val properties = this.properties ?: emptyMap()

        return properties.map { (key, value) ->
            val keyWithOptionality = if (key in required) key else "$key?"
            try {
                keyWithOptionality to (value as AsyncAPISchema).toSchemaPattern()
            } catch (e: Throwable) {
                throw ContractException("Error parsing key \"${key}\"", exceptionCause = e)
            }
        }.toMap()
    }

    /**
     * Follows a ref by its last segment. A message ref returns the message payload, following a
     * referenced payload. A schema ref follows chains of schema references to a concrete schema,
     * and other paths throw. The checks use contains, not a prefix match.
     */
    private fun resolveSchema(ref: String): AsyncAPISchema {
        val componentName = ref.lastPathSegment()
        if(ref.contains("components/messages")) {
            val message = asyncApi.components?.messages?.get(componentName)!! as Message
            val payload = message.payload
            return payload as? AsyncAPISchema ?: return (resolveSchema((payload as Reference).ref))
        }

        else if(ref.contains("components/schemas")) {
            val schema = asyncApi.components?.schemas?.get(componentName)

            return if (schema is Reference)
                return resolveSchema(schema.ref)
            else
                schema as AsyncAPISchema
        }

        else
            throw ContractException("Referenced entity: $ref not found in either components/messages and component/schemas")
    }

    /**
     * "#/components/schemas/Order" gives "Order"; a string without "/" is returned whole.
     */
    private fun String.lastPathSegment(): String =
        this.split("/").last()

    /**
     * Only publish operations produce tests, and subscribe operations are ignored. When examples
     * exist, each is parsed against the payload pattern into an exact-value test, and none are
     * made if the payload pattern is null. Without examples, variants generated from the payload
     * pattern each become a test.
     */
    fun generateTests(): List<AsyncAPITest> {
        val asyncFeature = toAsyncFeature()

        return asyncFeature.channelPatterns.flatMap { (topicName, channelPattern) ->
            val publishOperation = channelPattern.operationPatterns["publish"]
            if (publishOperation != null) {
                val payloadPattern = publishOperation.messagePattern.payloadPattern

                when {
                    publishOperation.examples.isNotEmpty() -> {
                        publishOperation.examples.mapNotNull { example ->
                            payloadPattern?.let {
                                AsyncAPITest(
                                    topicName,
                                    ExactValuePattern(it.parse(example, asyncFeature.resolver)),
                                    asyncFeature.resolver
                                )
                            }
                        }
                    }

                    payloadPattern != null -> {
                        // An empty Row gives no example values, so newBasedOn yields the pattern's
                        // own generated variants.
                        payloadPattern.newBasedOn(Row(), asyncFeature.resolver)
                            .map(AsyncAPITestForPayload(topicName, asyncFeature))
                            .toList()
                    }

                    else -> emptyList()
                }
            } else
                emptyList()
        }
    }

}

/**
 * Maps each generated pattern to an AsyncAPITest for a fixed topic, using the feature's resolver.
 */
internal class AsyncAPITestForPayload(private val topic: String, private val feature: AsyncFeature) :
    (ReturnValue<Pattern>) -> AsyncAPITest {
    override fun invoke(value: ReturnValue<Pattern>): AsyncAPITest {
        val payload = value.value
        return AsyncAPITest(topic, payload, feature.resolver)
    }
}
