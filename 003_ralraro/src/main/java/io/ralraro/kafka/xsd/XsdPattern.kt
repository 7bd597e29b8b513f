/*
 * Matches sample values against one type chosen from a map of types loaded from an XSD schema. A
 * match first resolves the configured type reference to a key of the form (name) or
 * ({namespace}:name) in that map. It then delegates to the chosen pattern with a resolver built
 * over the whole map, so references between schema types can be looked up. Text is parsed into an
 * XML node.
 */
package io.ralraro.kafka.xsd

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.PairOfTypes
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.Row
import io.ralraro.core.pattern.config.NegativePatternConfiguration
import io.ralraro.core.value.Value
import io.ralraro.core.value.toXMLNode

class XsdPattern(
    val patterns: Map<String, Pattern>,
    private val xsdPath: String,
    private val typeReference: String?,
    private val namespaces: Map<String, String>,
    private val defaultNamespace: String?
) : Pattern {
    /**
     * Builds the pattern from the loader's type map, source path, prefix map and default
     * namespace; only the type reference comes from the caller.
     */
    constructor(
        loader: XsdPatternLoader,
        typeReference: String?
    ) : this(loader.patterns, loader.sourcePath, typeReference, loader.namespaceMap, loader.defaultNamespace)

    override val typeName: String
        get() = "XSD matcher"
    override val typeAlias: String
        get() = "(xsd_matcher)"

    override fun encompasses(
        otherPattern: Pattern,
        thisResolver: Resolver,
        otherResolver: Resolver,
        typeStack: Set<PairOfTypes>
    ): Result {
        throw NotImplementedError()
    }

    override fun generate(resolver: Resolver): Value {
        throw NotImplementedError()
    }

    override fun listOf(valueList: List<Value>, resolver: Resolver): Value {
        throw NotImplementedError()
    }

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        // A fresh resolver built from the schema's types replaces the caller's resolver, so named
        // references inside the chosen type resolve against this XSD.
        val substituteResolver = Resolver(
            newPatterns = patterns
        )
        return resolvePattern().matches(sampleData, substituteResolver)
    }

    // Accepts a type reference as {namespace}:name, prefix:name or a bare name (qualified with the default namespace if any).
    private fun resolvePattern(): Pattern {
        if (this.typeReference == null)
            // With no reference, the first map entry is used, which depends on the map's iteration
            // order; an empty map raises ContractException.
            return patterns.entries.firstOrNull()?.value ?: throw ContractException("No types found in XSD file ${this.xsdPath}")

        // The reference is looked up as written inside parentheses, e.g. {urn:a}:Order becomes the
        // key ({urn:a}:Order).
        if (this.typeReference.startsWith("{")) {
            return patterns["($typeReference)"] ?: throw ContractException("No schema found for ${this.typeReference} in XSD file ${this.xsdPath}")
        }

        if (!this.typeReference.contains(":")) {
            if (this.defaultNamespace != null) {
                // E.g. default namespace urn:a and reference Order give the key ({urn:a}:Order).
                val fullyQualifiedName = "{${this.defaultNamespace}}:${this.typeReference}"
                return patterns["($fullyQualifiedName)"] ?: throw ContractException("No schema found for ${this.typeReference} (resolved to ${fullyQualifiedName}) in XSD file ${this.xsdPath}")
            }
            else
                return patterns["(${this.typeReference})"] ?: throw ContractException("No schema found for ${this.typeReference} in XSD file ${this.xsdPath}")
        }

        // With ns mapped to urn:a in the prefix table, ns:Order resolves to the key
        // ({urn:a}:Order).
        val segments = this.typeReference.split(":")
        // A reference with more than one colon, such as a:b:c, is rejected here.
        if (segments.size != 2) throw ContractException("A pattern reference must have be of the form prefix:name, {namespace}:name, or just name. There should be one ':'.")
        val prefix = segments[0]
        val name = segments[1]
        val fullyQualifiedName = "{${namespaces[prefix]}}:${name}"
        return patterns["($fullyQualifiedName)"] ?: throw ContractException("No schema found for ${this.typeReference} (resolved to ${fullyQualifiedName}) in XSD file ${this.xsdPath}")
    }

    override fun negativeBasedOn(row: Row, resolver: Resolver, config: NegativePatternConfiguration): Sequence<ReturnValue<Pattern>> {
        throw NotImplementedError()
    }

    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> {
        throw NotImplementedError()
    }

    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> {
        throw NotImplementedError()
    }

    override fun parse(value: String, resolver: Resolver): Value {
        // Parsing ignores the resolver and converts the text directly to an XML node.
        return toXMLNode(value)
    }

    /**
     * Exposes the whole type map rather than the single resolved type.
     */
    override val pattern: Any
        get() = this.patterns
}
