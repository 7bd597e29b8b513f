// Small working replacement of the maker's core library (io.ralraro.core.pattern.Pattern), written from its callers
// in the three parts and the overrides in AvroPattern / XsdPattern: a type that parses, matches and generates values.
package io.ralraro.core.pattern

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.Substitution
import io.ralraro.core.pattern.config.NegativePatternConfiguration
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.Value

interface Pattern {
    val pattern: Any
        get() = typeName

    val typeAlias: String?
        get() = null

    val typeName: String

    // sampleData null = the value is absent
    fun matches(sampleData: Value?, resolver: Resolver): Result

    fun parse(value: String, resolver: Resolver): Value

    // A pattern that matches exactly the value in the text
    fun parseToType(valueString: String, resolver: Resolver): Pattern =
        exactMatchElseType(parse(valueString, resolver), resolver)

    fun generate(resolver: Resolver): Value

    fun generateWithAll(resolver: Resolver): Value = generate(resolver)

    fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> = sequenceOf(ReturnValue(this))

    fun newBasedOn(resolver: Resolver): Sequence<Pattern> = newBasedOn(Row(), resolver).map { it.value }

    // Patterns whose values must fail this one
    fun negativeBasedOn(
        row: Row,
        resolver: Resolver,
        config: NegativePatternConfiguration = NegativePatternConfiguration()
    ): Sequence<ReturnValue<Pattern>> = wrongTypesFor(this).map { ReturnValue(it) }

    fun encompasses(
        otherPattern: Pattern,
        thisResolver: Resolver,
        otherResolver: Resolver,
        typeStack: Set<PairOfTypes>
    ): Result =
        if (otherPattern == this || this is AnythingPattern) Result.Success()
        else Result.Failure("Expected $typeName, got ${otherPattern.typeName}")

    fun encompasses(
        others: List<Pattern>,
        thisResolver: Resolver,
        otherResolver: Resolver,
        lengthError: String,
        typeStack: Set<PairOfTypes>
    ): ConsumeResult<Pattern, Pattern> {
        val first = others.firstOrNull() ?: return ConsumeResult(Result.Failure(lengthError), others)
        return ConsumeResult(encompasses(first, thisResolver, otherResolver, typeStack), others.drop(1))
    }

    fun fitsWithin(
        otherPatterns: List<Pattern>,
        thisResolver: Resolver,
        otherResolver: Resolver,
        typeStack: Set<PairOfTypes>
    ): Result {
        val results = otherPatterns.map { it.encompasses(this, otherResolver, thisResolver, typeStack) }
        return results.firstOrNull { it.isSuccess() } ?: Result.fromResults(results)
    }

    fun matches(sampleData: List<Value>, resolver: Resolver): ConsumeResult<Value, Value> {
        val first = sampleData.firstOrNull()
            ?: return ConsumeResult(Result.Failure("Expected a value of type $typeName, but there were no more values"), sampleData)
        return ConsumeResult(matches(first, resolver), sampleData.drop(1))
    }

    fun listOf(valueList: List<Value>, resolver: Resolver): Value = JSONArrayValue(valueList)

    fun patternSet(resolver: Resolver): List<Pattern> = listOf(this)

    fun toNullable(defaultValue: String?): Pattern = AnyPattern(listOf(this, NullPattern))

    fun fillInTheBlanks(value: Value, resolver: Resolver): ReturnValue<Value> = ReturnValue(value)

    fun fixValue(value: Value, resolver: Resolver): Value = value

    fun eliminateOptionalKey(value: Value, resolver: Resolver): Value = value

    fun getTemplateTypes(key: String, value: Value, resolver: Resolver): ReturnValue<Map<String, Pattern>> =
        ReturnValue(emptyMap())

    fun addTypeAliasesToConcretePattern(concretePattern: Pattern, resolver: Resolver, typeAlias: String?): Pattern =
        concretePattern

    fun resolveSubstitutions(substitution: Substitution, value: Value, resolver: Resolver, key: String?): ReturnValue<Value> =
        ReturnValue(value)
}

class Row

class ReturnValue<T>(val value: T)

// What a list match consumed (result) and what is left (remainder)
class ConsumeResult<A, B>(val result: Result = Result.Success(), val remainder: List<A> = emptyList())

data class PairOfTypes(val typeAlias: String? = null, val otherTypeAlias: String? = null)

// The type taken by Resolver.withUnexpectedKeyCheck
interface UnexpectedKeyCheck

// Keys of a value that its object pattern lacks are not failures (EXTENDED_SCHEMA)
object IgnoreUnexpectedKeys : UnexpectedKeyCheck

// Keys of a value that its object pattern lacks are failures (the default)
object ValidateUnexpectedKeys : UnexpectedKeyCheck
