// Small working replacement of the maker's core library (io.ralraro.core.pattern), written from its callers in the
// three parts: the JSON / XML types the schema converters build, each parsing, matching and generating values.
package io.ralraro.core.pattern

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.core.value.XMLNode
import io.ralraro.core.value.emptyString
import io.ralraro.core.value.toXMLNode
import java.math.BigDecimal
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

// Keys ending in "?" are optional
data class JSONObjectPattern(override val pattern: Map<String, Pattern> = emptyMap()) : Pattern {
    override val typeName: String = "json object"

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        val value = when (sampleData) {
            null -> JSONObjectValue()
            is JSONObjectValue -> sampleData
            else -> return mismatch(typeName, sampleData)
        }

        val missingKeyFailures = if (!resolver.findKeyErrorCheck.checkMissingKeys) emptyList() else
            pattern.keys.filterNot { it.endsWith("?") }.filterNot { it in value.jsonObject }.map { key ->
                Result.Failure("Expected key named \"$key\" was missing", breadCrumb = key)
            }

        val keyFailures = value.jsonObject.mapNotNull { (key, keyValue) ->
            val keyPattern = pattern[key] ?: pattern["$key?"]
            when {
                keyPattern != null -> keyPattern.matches(keyValue, resolver).breadCrumb(key) as? Result.Failure
                resolver.findKeyErrorCheck.unexpectedKeyCheck == IgnoreUnexpectedKeys -> null
                else -> Result.Failure("Key named \"$key\" was unexpected", breadCrumb = key)
            }
        }

        val failures = missingKeyFailures + keyFailures
        return if (failures.isEmpty()) Result.Success() else Result.Failure.fromFailures(failures)
    }

    override fun parse(value: String, resolver: Resolver): Value = parsedJSONObject(value)

    // Blank text matches an empty or absent object
    override fun parseToType(valueString: String, resolver: Resolver): Pattern {
        if (valueString.isBlank()) return JSONObjectPattern(emptyMap())
        return exactMatchElseType(parsedJSONObject(valueString), resolver, this)
    }

    override fun generate(resolver: Resolver): Value =
        JSONObjectValue(pattern.entries.mapNotNull { (key, keyPattern) ->
            if (key.endsWith("?")) {
                try {
                    key.removeSuffix("?") to keyPattern.generate(resolver)
                } catch (e: PatternCycleException) {
                    null
                }
            } else key to keyPattern.generate(resolver)
        }.toMap())

    // This pattern with every key, and with only its required keys
    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> {
        val allKeys = JSONObjectPattern(pattern.mapKeys { it.key.removeSuffix("?") })
        val requiredKeys = JSONObjectPattern(pattern.filterKeys { !it.endsWith("?") })
        return listOf(allKeys, requiredKeys).distinct().asSequence().map { ReturnValue(it) }
    }

    // Each required key missing, and each key with a wrong type
    override fun negativeBasedOn(
        row: Row,
        resolver: Resolver,
        config: io.ralraro.core.pattern.config.NegativePatternConfiguration
    ): Sequence<ReturnValue<Pattern>> {
        val withoutRequiredKey = pattern.keys.filterNot { it.endsWith("?") }.map { key -> JSONObjectPattern(pattern - key) }
        val withWrongType = pattern.entries.flatMap { (key, keyPattern) ->
            wrongTypesFor(resolvedHop(keyPattern, resolver)).map { wrongType ->
                JSONObjectPattern(pattern - key + (key.removeSuffix("?") to wrongType))
            }.toList()
        }
        return (withoutRequiredKey + withWrongType).asSequence().map { ReturnValue(it) }
    }
}

data class ListPattern(override val pattern: Pattern) : Pattern {
    override val typeName: String = "list of ${pattern.typeName}"

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData !is JSONArrayValue) return mismatch("json array", sampleData)
        val failures = sampleData.list.mapIndexedNotNull { index, item ->
            pattern.matches(item, resolver).breadCrumb("[$index]") as? Result.Failure
        }
        return if (failures.isEmpty()) Result.Success() else Result.Failure.fromFailures(failures)
    }

    override fun parse(value: String, resolver: Resolver): Value =
        parsedJSON(value) as? JSONArrayValue ?: throw ContractException("Expected a json array, actual was: $value")

    override fun generate(resolver: Resolver): Value =
        try {
            JSONArrayValue(listOf(pattern.generate(resolver)))
        } catch (e: PatternCycleException) {
            JSONArrayValue()
        }
}

// One of the alternatives must match
data class AnyPattern(override val pattern: List<Pattern>) : Pattern {
    override val typeName: String = pattern.joinToString(" or ") { it.typeName }

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        val results = pattern.map { it.matches(sampleData, resolver) }
        if (results.any { it.isSuccess() }) return Result.Success()
        val failures = results.filterIsInstance<Result.Failure>()
        val nonNullFailures = failures.filterIndexed { index, _ -> pattern[index] != NullPattern }
        return nonNullFailures.singleOrNull() ?: Result.Failure(
            "Expected $typeName, actual was ${describe(sampleData)}"
        )
    }

    override fun parse(value: String, resolver: Resolver): Value {
        val candidates = pattern.mapNotNull { alternative ->
            try {
                alternative.parse(value, resolver)
            } catch (e: Exception) {
                null
            }
        }
        return candidates.firstOrNull { parsed -> pattern.any { it.matches(parsed, resolver).isSuccess() } }
            ?: candidates.firstOrNull()
            ?: throw ContractException("Could not parse \"$value\" as $typeName")
    }

    override fun parseToType(valueString: String, resolver: Resolver): Pattern {
        val parsed = parse(valueString, resolver)
        val matching = pattern.firstOrNull { it.matches(parsed, resolver).isSuccess() } ?: return exactMatchElseType(parsed, resolver)
        return matching.parseToType(valueString, resolver)
    }

    override fun generate(resolver: Resolver): Value {
        val ordered = pattern.filter { it != NullPattern } + pattern.filter { it == NullPattern }
        var cycle: PatternCycleException? = null
        for (alternative in ordered) {
            try {
                return alternative.generate(resolver)
            } catch (e: PatternCycleException) {
                cycle = e
            }
        }
        throw cycle ?: ContractException("No alternative to generate a value of $typeName from")
    }

    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> =
        pattern.asSequence().flatMap { it.newBasedOn(row, resolver) }

    override fun negativeBasedOn(
        row: Row,
        resolver: Resolver,
        config: io.ralraro.core.pattern.config.NegativePatternConfiguration
    ): Sequence<ReturnValue<Pattern>> = wrongTypesFor(this).map { ReturnValue(it) }
}

class EnumPattern(values: List<Value>) : Pattern {
    override val pattern: List<Value> = values
    override val typeName: String = "enum"

    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        if (sampleData != null && sampleData in pattern) Result.Success()
        else Result.Failure("Expected one of ${pattern.joinToString(", ") { it.toStringLiteral() }}, actual was ${describe(sampleData)}")

    override fun parse(value: String, resolver: Resolver): Value =
        pattern.firstOrNull { it.toStringLiteral() == value }
            ?: throw ContractException("\"$value\" is not one of ${pattern.joinToString(", ") { it.toStringLiteral() }}")

    override fun generate(resolver: Resolver): Value =
        pattern.firstOrNull() ?: throw ContractException("An enum without values can't generate a value")

    override fun equals(other: Any?): Boolean = other is EnumPattern && other.pattern == pattern
    override fun hashCode(): Int = pattern.hashCode()
}

data class ExactValuePattern(override val pattern: Value) : Pattern {
    override val typeName: String = pattern.toStringLiteral()

    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        if (sampleData == pattern) Result.Success()
        else Result.Failure("Expected ${describe(pattern)}, actual was ${describe(sampleData)}")

    override fun parse(value: String, resolver: Resolver): Value = when (pattern) {
        is StringValue -> StringValue(value)
        is NumberValue -> NumberPattern().parse(value, resolver)
        is BooleanValue -> BooleanPattern().parse(value, resolver)
        is XMLNode -> toXMLNode(value)
        else -> parsedValue(value)
    }

    override fun generate(resolver: Resolver): Value = pattern
}

// A named pattern "(Name)", looked up in the Resolver's newPatterns
data class DeferredPattern(override val pattern: String) : Pattern {
    override val typeAlias: String = pattern
    override val typeName: String = pattern.removePrefix("(").removeSuffix(")")

    fun resolvePattern(resolver: Resolver): Pattern = resolver.getPattern(pattern)

    override fun matches(sampleData: Value?, resolver: Resolver): Result = resolvePattern(resolver).matches(sampleData, resolver)

    override fun parse(value: String, resolver: Resolver): Value = resolvePattern(resolver).parse(value, resolver)

    override fun parseToType(valueString: String, resolver: Resolver): Pattern = resolvePattern(resolver).parseToType(valueString, resolver)

    override fun generate(resolver: Resolver): Value = resolvePattern(resolver).generate(resolver.enteringPattern(pattern))

    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> = resolvePattern(resolver).newBasedOn(row, resolver)

    override fun negativeBasedOn(
        row: Row,
        resolver: Resolver,
        config: io.ralraro.core.pattern.config.NegativePatternConfiguration
    ): Sequence<ReturnValue<Pattern>> = resolvePattern(resolver).negativeBasedOn(row, resolver, config)
}

data class StringPattern(val minLength: Int? = null, val maxLength: Int? = null, val regex: String? = null) : Pattern {
    override val typeName: String = "string"

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData !is StringValue) return mismatch(typeName, sampleData)
        val length = sampleData.string.length
        return when {
            minLength != null && length < minLength ->
                Result.Failure("Expected a string of at least $minLength characters, actual was ${describe(sampleData)}")
            maxLength != null && length > maxLength ->
                Result.Failure("Expected a string of at most $maxLength characters, actual was ${describe(sampleData)}")
            regex != null && !Regex(regex).matches(sampleData.string) ->
                Result.Failure("Expected a string matching $regex, actual was ${describe(sampleData)}")
            else -> Result.Success()
        }
    }

    override fun parse(value: String, resolver: Resolver): Value = StringValue(value)

    override fun generate(resolver: Resolver): Value {
        val length = maxOf(minLength ?: 0, minOf(maxLength ?: 5, 5))
        return StringValue((1..length).map { ('A'..'Z').random() }.joinToString(""))
    }
}

data class NumberPattern(val isDoubleFormat: Boolean = false, val hasDecimalPoint: Boolean = false) : Pattern {
    override val typeName: String = "number"

    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        if (sampleData is NumberValue) Result.Success() else mismatch(typeName, sampleData)

    override fun parse(value: String, resolver: Resolver): Value {
        val number = value.trim().toBigDecimalOrNull() ?: throw ContractException("Expected a number, actual was \"$value\"")
        return NumberValue(
            if (number.scale() <= 0 && number.abs() < BigDecimal(Long.MAX_VALUE)) number.toLong().let { if (it in Int.MIN_VALUE..Int.MAX_VALUE) it.toInt() else it }
            else number.toDouble()
        )
    }

    override fun generate(resolver: Resolver): Value =
        if (isDoubleFormat || hasDecimalPoint) NumberValue((1..1000).random() / 10.0 + 0.5) else NumberValue((1..1000).random())
}

data class BooleanPattern(override val typeAlias: String? = null) : Pattern {
    override val typeName: String = "boolean"

    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        if (sampleData is BooleanValue) Result.Success() else mismatch(typeName, sampleData)

    override fun parse(value: String, resolver: Resolver): Value = when (value.trim().lowercase()) {
        "true" -> BooleanValue(true)
        "false" -> BooleanValue(false)
        else -> throw ContractException("Expected a boolean, actual was \"$value\"")
    }

    override fun generate(resolver: Resolver): Value = BooleanValue(listOf(true, false).random())
}

object NullPattern : Pattern {
    override val typeName: String = "null"

    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        if (sampleData == null || sampleData == NullValue) Result.Success() else mismatch(typeName, sampleData)

    override fun parse(value: String, resolver: Resolver): Value =
        if (value.isBlank() || value.trim() == "null") NullValue else throw ContractException("Expected null, actual was \"$value\"")

    override fun generate(resolver: Resolver): Value = NullValue
}

// Matches anything
object AnythingPattern : Pattern {
    override val typeName: String = "anything"

    override fun matches(sampleData: Value?, resolver: Resolver): Result = Result.Success()

    override fun parse(value: String, resolver: Resolver): Value = parsedValue(value)

    override fun generate(resolver: Resolver): Value = StringPattern().generate(resolver)

    override fun negativeBasedOn(
        row: Row,
        resolver: Resolver,
        config: io.ralraro.core.pattern.config.NegativePatternConfiguration
    ): Sequence<ReturnValue<Pattern>> = emptySequence()
}

// Empty or absent text
object EmptyStringPattern : Pattern {
    override val typeName: String = "empty string"

    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        if (sampleData == null || sampleData == emptyString) Result.Success() else mismatch("no value", sampleData)

    override fun parse(value: String, resolver: Resolver): Value =
        if (value.isEmpty()) emptyString else throw ContractException("Expected no value, actual was \"$value\"")

    override fun generate(resolver: Resolver): Value = emptyString
}

// ISO dates (xs:date), date-times (xs:dateTime) and times (xs:time)
open class TemporalPattern(
    override val typeName: String,
    private val parser: (String) -> Any,
    private val sample: () -> String
) : Pattern {
    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData !is StringValue) return mismatch(typeName, sampleData)
        return try {
            parser(sampleData.string)
            Result.Success()
        } catch (e: Exception) {
            Result.Failure("Expected $typeName, actual was ${describe(sampleData)}")
        }
    }

    override fun parse(value: String, resolver: Resolver): Value = StringValue(value)

    override fun generate(resolver: Resolver): Value = StringValue(sample())
}

object DatePattern : TemporalPattern("date", { LocalDate.parse(it) }, { LocalDate.now().toString() })

object DateTimePattern : TemporalPattern(
    "datetime",
    { runCatching { OffsetDateTime.parse(it) }.getOrElse { _ -> java.time.LocalDateTime.parse(it) } },
    { OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME) }
)

object TimePattern : TemporalPattern(
    "time",
    { runCatching { LocalTime.parse(it) }.getOrElse { _ -> java.time.OffsetTime.parse(it) } },
    { LocalTime.now().truncatedTo(ChronoUnit.SECONDS).toString() }
)

// An XML element: name, attribute patterns and child node patterns. The marker attributes ralraro_type (the node's
// type, looked up as "(type)") and ralraro_occurs (multiple / optional) are not expected in the XML.
data class XMLTypeData(
    val name: String,
    val realName: String,
    val attributes: Map<String, Pattern> = emptyMap(),
    val nodes: List<Pattern> = emptyList()
)

data class XMLPattern(override val pattern: XMLTypeData) : Pattern {
    override val typeName: String = "xml node ${pattern.name}"

    private fun marker(name: String): String? = (pattern.attributes[name] as? ExactValuePattern)?.pattern?.toStringLiteral()

    val occurs: String? get() = marker(OCCURS)

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData !is XMLNode) return mismatch("xml node ${pattern.name}", sampleData)
        if (pattern.name != TYPE_NODE_NAME && sampleData.localName != pattern.name.substringAfter(":"))
            return Result.Failure("Expected node named ${pattern.name}, actual was ${sampleData.name}")
        val failures = matchAttributes(sampleData, resolver) + matchContent(sampleData, resolver)
        return if (failures.isEmpty()) Result.Success() else Result.Failure.fromFailures(failures).breadCrumb(sampleData.localName)
    }

    private fun matchAttributes(node: XMLNode, resolver: Resolver): List<Result.Failure> =
        pattern.attributes.filterKeys { it != TYPE && it != OCCURS }.mapNotNull { (key, attributePattern) ->
            val name = key.removeSuffix("?")
            val text = node.attributes[name] ?: node.attributes.entries.firstOrNull { it.key.substringAfter(":") == name }?.value
            when {
                text == null && key.endsWith("?") -> null
                text == null -> Result.Failure("Expected attribute named \"$name\" was missing", breadCrumb = "@$name")
                else -> matchText(attributePattern, text, resolver).breadCrumb("@$name") as? Result.Failure
            }
        }

    private fun matchContent(node: XMLNode, resolver: Resolver): List<Result.Failure> {
        val typeName = marker(TYPE)
        if (typeName != null) {
            val typePattern = resolver.newPatterns["($typeName)"]
                ?: return listOf(Result.Failure("Type $typeName does not exist"))
            return if (typePattern is XMLPattern) typePattern.matchNodes(node, resolver)
            else listOfNotNull(matchText(typePattern, node.text, resolver) as? Result.Failure)
        }
        return matchNodes(node, resolver)
    }

    private fun matchNodes(node: XMLNode, resolver: Resolver): List<Result.Failure> {
        val simplePattern = pattern.nodes.singleOrNull()?.takeIf { it !is XMLPattern }
        if (simplePattern != null) return listOfNotNull(matchText(simplePattern, node.text, resolver) as? Result.Failure)

        val children = node.childNodes.filterIsInstance<XMLNode>()
        var index = 0
        val failures = mutableListOf<Result.Failure>()
        for (childPattern in pattern.nodes.filterIsInstance<XMLPattern>()) {
            val childName = childPattern.pattern.name.substringAfter(":")
            fun nextIsChild() = index < children.size && children[index].localName == childName
            when (childPattern.occurs) {
                "multiple" -> while (nextIsChild()) {
                    (childPattern.matches(children[index], resolver) as? Result.Failure)?.let { failures.add(it) }
                    index++
                }
                "optional" -> if (nextIsChild()) {
                    (childPattern.matches(children[index], resolver) as? Result.Failure)?.let { failures.add(it) }
                    index++
                }
                else -> if (nextIsChild()) {
                    (childPattern.matches(children[index], resolver) as? Result.Failure)?.let { failures.add(it) }
                    index++
                } else {
                    failures.add(Result.Failure("Expected node named $childName was missing", breadCrumb = childName))
                }
            }
        }
        children.drop(index).forEach { failures.add(Result.Failure("Node named ${it.name} was unexpected", breadCrumb = it.localName)) }
        return failures
    }

    private fun matchText(textPattern: Pattern, text: String, resolver: Resolver): Result =
        try {
            textPattern.matches(textPattern.parse(text, resolver), resolver)
        } catch (e: ContractException) {
            Result.Failure(e.errorMessage)
        }

    override fun parse(value: String, resolver: Resolver): Value = toXMLNode(value)

    override fun generate(resolver: Resolver): Value {
        val attributes = pattern.attributes.filterKeys { it != TYPE && it != OCCURS && !it.endsWith("?") }
            .mapValues { it.value.generate(resolver).toStringLiteral() }
        val typeName = marker(TYPE)
        val contentPattern = typeName?.let { resolver.getPattern("($it)") } ?: this
        val children = if (contentPattern is XMLPattern) contentPattern.generateNodes(resolver)
            else listOf(StringValue(contentPattern.generate(resolver).toStringLiteral()))
        return XMLNode(pattern.realName, attributes, children)
    }

    private fun generateNodes(resolver: Resolver): List<Value> =
        pattern.nodes.mapNotNull { node ->
            when {
                node !is XMLPattern -> StringValue(node.generate(resolver).toStringLiteral())
                node.occurs == "optional" -> null
                else -> node.generate(resolver)
            }
        }

    companion object {
        private const val TYPE = "ralraro_type"
        private const val OCCURS = "ralraro_occurs"
        private const val TYPE_NODE_NAME = "RALRARO_TYPE"
    }
}

// Thrown when generation goes round a named pattern that is already being generated
class PatternCycleException(errorMessage: String) : ContractException(errorMessage)

internal fun describe(value: Value?): String = when (value) {
    null -> "nothing"
    is StringValue -> "string: \"${value.string}\""
    is NumberValue -> "number: ${value.toStringLiteral()}"
    is BooleanValue -> "boolean: ${value.toStringLiteral()}"
    is NullValue -> "null"
    is JSONObjectValue -> "json object: ${value.toStringLiteral()}"
    is JSONArrayValue -> "json array: ${value.toStringLiteral()}"
    else -> value.toStringLiteral()
}

internal fun mismatch(expected: String, actual: Value?): Result.Failure =
    Result.Failure("Expected $expected, actual was ${describe(actual)}")

private fun resolvedHop(pattern: Pattern, resolver: Resolver): Pattern =
    if (pattern is DeferredPattern) pattern.resolvePattern(resolver) else pattern

// Patterns of another type, whose values must fail the given one
internal fun wrongTypesFor(pattern: Pattern): Sequence<Pattern> = when (pattern) {
    is StringPattern, is EnumPattern, is TemporalPattern -> sequenceOf(NumberPattern(), BooleanPattern())
    is NumberPattern -> sequenceOf(StringPattern(), BooleanPattern())
    is BooleanPattern -> sequenceOf(StringPattern(), NumberPattern())
    is JSONObjectPattern, is ListPattern -> sequenceOf(StringPattern(), NumberPattern())
    is AnyPattern -> sequenceOf(StringPattern(), NumberPattern(), BooleanPattern(), NullPattern)
        .filter { wrongType -> pattern.pattern.none { it.typeName == wrongType.typeName } }
    is NullPattern -> sequenceOf(StringPattern())
    else -> emptySequence()
}
