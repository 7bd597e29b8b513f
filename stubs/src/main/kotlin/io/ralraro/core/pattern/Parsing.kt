// Small working replacement of the maker's core library (io.ralraro.core.pattern), written from its callers in the
// three parts: ContractException and the functions that parse text into values (through Jackson) and values into
// exact patterns.
package io.ralraro.core.pattern

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.core.value.toValue

open class ContractException(
    val errorMessage: String = "",
    val breadCrumb: String = "",
    val exceptionCause: Throwable? = null
) : Exception(Result.Failure(errorMessage, breadCrumb = breadCrumb).reportString(), exceptionCause) {
    constructor(errorMessage: String, cause: Throwable) : this(errorMessage, "", cause)
}

private val jsonMapper = ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)

fun parsedJSON(content: String): Value {
    if (content.isBlank()) throw ContractException("Expected JSON, but the content was empty")
    val node = try {
        jsonMapper.readTree(content)
    } catch (e: Exception) {
        throw ContractException("Could not parse JSON: ${e.message?.lineSequence()?.firstOrNull()}", exceptionCause = e)
    }
    return toValue(node)
}

fun parsedJSONObject(content: String): JSONObjectValue =
    parsedJSON(content) as? JSONObjectValue ?: throw ContractException("Expected a json object, actual was: $content")

// JSON objects and arrays are parsed; any other text is a string (null is "")
fun parsedValue(content: String?): Value {
    val text = content ?: return StringValue("")
    val trimmed = text.trim()
    if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
        try {
            return parsedJSON(trimmed)
        } catch (e: ContractException) {
            return StringValue(text)
        }
    }
    return StringValue(text)
}

fun toJSONObjectPattern(map: Map<String, Pattern>): JSONObjectPattern = JSONObjectPattern(map)

// A pattern that matches exactly this value. Strings naming a type in brackets, e.g. "(string)" or "(Name)",
// become that type; patternOfType, when given, types the keys of an object value.
internal fun exactMatchElseType(value: Value, resolver: Resolver, patternOfType: Pattern? = null): Pattern = when {
    value is StringValue && value.string.startsWith("(") && value.string.endsWith(")") ->
        builtInPatterns[value.string]
            ?: if (resolver.newPatterns.containsKey(value.string)) DeferredPattern(value.string) else ExactValuePattern(value)
    value is JSONObjectValue -> {
        val keyPatterns = (patternOfType as? JSONObjectPattern)?.pattern ?: emptyMap()
        JSONObjectPattern(value.jsonObject.mapValues { (key, keyValue) ->
            val keyPattern = keyPatterns[key] ?: keyPatterns["$key?"]
            when {
                keyPattern == null -> exactMatchElseType(keyValue, resolver)
                keyValue is StringValue && keyValue.string.startsWith("(") -> exactMatchElseType(keyValue, resolver)
                else -> try {
                    keyPattern.parseToType(keyValue.toStringLiteral(), resolver)
                } catch (e: ContractException) {
                    exactMatchElseType(keyValue, resolver)
                }
            }
        })
    }
    value is JSONArrayValue && value.list.any { it is StringValue && it.string.startsWith("(") } ->
        ExactListPattern(value.list.map { exactMatchElseType(it, resolver) })
    else -> ExactValuePattern(value)
}

private val builtInPatterns: Map<String, Pattern> = mapOf(
    "(string)" to StringPattern(),
    "(number)" to NumberPattern(),
    "(boolean)" to BooleanPattern(),
    "(null)" to NullPattern,
    "(anything)" to AnythingPattern,
    "(anyvalue)" to AnythingPattern,
    "(date)" to DatePattern,
    "(datetime)" to DateTimePattern,
    "(time)" to TimePattern
)

// A json array matched item by item
internal data class ExactListPattern(override val pattern: List<Pattern>) : Pattern {
    override val typeName: String = "json array"

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData !is JSONArrayValue) return mismatch(typeName, sampleData)
        if (sampleData.list.size != pattern.size)
            return Result.Failure("Expected ${pattern.size} items, actual was ${sampleData.list.size}")
        val failures = pattern.zip(sampleData.list).mapIndexedNotNull { index, (itemPattern, item) ->
            itemPattern.matches(item, resolver).breadCrumb("[$index]") as? Result.Failure
        }
        return if (failures.isEmpty()) Result.Success() else Result.Failure.fromFailures(failures)
    }

    override fun parse(value: String, resolver: Resolver): Value = parsedJSON(value)

    override fun generate(resolver: Resolver): Value = JSONArrayValue(pattern.map { it.generate(resolver) })
}
