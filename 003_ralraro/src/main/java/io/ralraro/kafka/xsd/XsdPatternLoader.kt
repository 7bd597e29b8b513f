/*
 * Turns an XSD schema into a map from qualified names to Pattern objects. The constructor parses
 * the schema at sourcePath, records its target namespace and prefix registry, and then builds
 * every pattern in one pass. Top-level element declarations are keyed by their parenthesised
 * qualified name, and named type definitions are keyed the same way. Each referenced schema source
 * is loaded by a fresh loader and merged in. Elements whose type is named become references
 * carrying a "ralraro_type" attribute, while anonymous types are expanded inline into nested
 * XMLPattern trees.
 */
package io.ralraro.kafka.xsd

import io.ralraro.core.log.logger
import io.ralraro.core.pattern.BooleanPattern
import io.ralraro.core.pattern.DatePattern
import io.ralraro.core.pattern.DateTimePattern
import io.ralraro.core.pattern.EnumPattern
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.NumberPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.pattern.TimePattern
import io.ralraro.core.pattern.XMLPattern
import io.ralraro.core.pattern.XMLTypeData
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import org.apache.xerces.impl.xs.XSElementDecl
import org.apache.xerces.xs.XSComplexTypeDefinition
import org.apache.xerces.xs.XSConstants
import org.apache.xerces.xs.XSElementDeclaration
import org.apache.xerces.xs.XSModel
import org.apache.xerces.xs.XSModelGroup
import org.apache.xerces.xs.XSMultiValueFacet
import org.apache.xerces.xs.XSObject
import org.apache.xerces.xs.XSParticle
import org.apache.xerces.xs.XSSimpleTypeDefinition
import org.apache.xerces.xs.XSValue

class XsdPatternLoader(val sourcePath: String) {
    private val xsModel: XSModel
    private val schemaSources: List<SchemaSource>
    private val namespaceRegistry: NamespaceRegistry

    /**
     * Stays null when the schema declares no target namespace, so in that case every w3.org
     * namespace counts as foreign.
     */
    private val targetNamespace: String?

    val namespaceMap: Map<String, String> get() = namespaceRegistry.namespaces()
    val defaultNamespace: String? get() = namespaceRegistry.defaultNamespace()

    val patterns: Map<String, Pattern>

    /**
     * The step order matters: loadPatterns reads xsModel, schemaSources, targetNamespace and
     * namespaceRegistry, so patterns must be assigned last or it would see those properties still
     * unset.
     */
    init {
        val schemaParser = SchemaParser(sourcePath)
        targetNamespace = schemaParser.targetNamespace()
        xsModel = schemaParser.xsModel()
        schemaSources = schemaParser.schemaSources()
        namespaceRegistry = NamespaceRegistry.fromXsd(sourcePath)
        patterns = loadPatterns()
    }

    /**
     * Map + lets the right side win on key clashes, so type patterns replace element patterns with
     * the same key, and schema-source patterns replace both.
     */
    private fun loadPatterns() =
        loadElementPatterns() + loadTypePatterns() + loadSchemaPatterns()

    /**
     * Each source gets a brand-new loader, whose own init parses that path and loads its own
     * schema sources in turn. The fold merges the results left to right, so later sources win on
     * duplicate keys, and an empty source list yields an empty map.
     */
    private fun loadSchemaPatterns(): Map<String, Pattern> {
        return schemaSources.map { schemaSource ->
            val sourceName = schemaSource.sourceName()
            val path = schemaSource.path()

            logger.debug("Loading schemas for $sourceName from $path")
            val xsdPatternLoader = create(path)

            xsdPatternLoader.loadPatterns()
        }.fold(emptyMap<String, Pattern>()) { acc, next ->
            acc + next
        }
    }

    /**
     * Anonymous types (null name) are skipped. A type named Address in namespace urn:x gets the
     * key "({urn:x}:Address)".
     */
    private fun loadTypePatterns(): Map<String, Pattern> =
        xsModel.getComponents(XSConstants.TYPE_DEFINITION)
            .mapNotNull { (_, typeDefinition) ->
                when {
                    typeDefinition !is XSObject || typeDefinition.name == null || isForeignW3cNamespace(typeDefinition) -> null
                    typeDefinition is XSComplexTypeDefinition -> "(${qualifiedName(typeDefinition)})" to
                        toComplexPattern(typeDefinition)

                    typeDefinition is XSSimpleTypeDefinition -> "(${qualifiedName(typeDefinition)})" to
                        toSimplePattern(typeDefinition)

                    else -> null
                }
            }
            .toMap()

    // Built-in W3C components are skipped unless they belong to this schema's own target namespace.
    private fun isForeignW3cNamespace(obj: XSObject): Boolean {
        // A component with no namespace is never treated as foreign.
        val namespace = obj.namespace ?: return false
        return namespace.startsWith("http://www.w3.org") && namespace != targetNamespace
    }

    private fun loadElementPatterns(): Map<String, Pattern> =
        xsModel.getComponents(XSConstants.ELEMENT_DECLARATION)
            .mapNotNull { (_, component) ->
                if (component !is XSElementDeclaration) null
                else component
            }
            .map {
                // Anonymous types are expanded inline. Named types become a reference whose
                // ralraro_type comes from typeNameOf.
                val pattern: Pattern =
                    if (it.typeDefinition == null || it.typeDefinition.name == null) toElementPattern(it)
                    else XMLPattern(toXmlTypeData(it, typeNameOf(it)))

                "(${qualifiedElementName(it)})" to pattern
            }
            .toMap()

    private fun toXmlTypeData(
        declaration: XSElementDeclaration,
        typeName: String,
        attributes: Map<String, String> = emptyMap()
    ): XMLTypeData {
        // ralraro_type is put first, so a caller attribute with that same key would replace it.
        // Every value becomes an exact-match pattern.
        val attributePatterns = (mapOf("ralraro_type" to typeName) + attributes).wrapAttributes()
        return XMLTypeData(declaration.name, declaration.name, attributePatterns)
    }

    /**
     * Only the direct particles of the top-level model group are read. Particles whose term is not
     * an element declaration, such as nested groups, are dropped by the return@let null. Named
     * types called without declarationName get the placeholder node name RALRARO_TYPE.
     */
    private fun toComplexPattern(typeDefinition: XSComplexTypeDefinition, declarationName: String? = null): Pattern {
        val particles = (typeDefinition.particle?.term as? XSModelGroup)?.particles ?: emptyList<XSParticle>()
        val subpatterns = particles.mapNotNull { particle ->
            (particle as? XSParticle)?.let { typedParticle ->
                val declaration = typedParticle.term as? XSElementDeclaration ?: return@let null
                val occurrenceAttributes = occurrenceAttributes(typedParticle)

                // Inline expansion is used for simple or anonymous types. toComplexPattern ignores
                // occurrence attributes, so withAttributes adds them afterwards; for simple types
                // they are merged again under the same keys, which leaves the map unchanged.
                if (declaration.typeDefinition is XSSimpleTypeDefinition || declaration.typeDefinition.name == null)
                    toElementPattern(declaration, occurrenceAttributes).withAttributes(occurrenceAttributes)
                else XMLPattern(
                    toXmlTypeData(declaration, qualifiedTypeName(declaration), occurrenceAttributes)
                )
            }
        }

        return XMLPattern(
            XMLTypeData(
                declarationName ?: "RALRARO_TYPE",
                declarationName ?: "RALRARO_TYPE",
                nodes = subpatterns
            )
        )
    }

    /**
     * Any type definition that is neither complex nor simple falls back to an unconstrained
     * StringPattern.
     */
    private fun toElementPattern(
        declaration: XSElementDeclaration,
        attributes: Map<String, String> = emptyMap()
    ): Pattern =
        when (val typeDefinition = declaration.typeDefinition) {
            is XSComplexTypeDefinition -> toComplexPattern(typeDefinition, declaration.name)
            is XSSimpleTypeDefinition -> XMLPattern(
                XMLTypeData(
                    declaration.name,
                    declaration.name,
                    attributes.wrapAttributes(),
                    listOf(toSimplePattern(typeDefinition)),
                )
            )

            else -> StringPattern()
        }

    /**
     * Builds the reference name used by top-level elements, for example "{urn:x}:Address", or just
     * "Address" when the type has no namespace.
     */
    private fun typeNameOf(declaration: XSElementDeclaration): String {
        val typeDefinition = declaration.typeDefinition
        return if (typeDefinition.namespace != null)
            "{${typeDefinition.namespace}}:${typeDefinition.name}"
        else typeDefinition.name
    }

    /**
     * Reads Xerces implementation fields, so a declaration that is not an XSElementDecl throws.
     * When the type was written as a QName, the prefix is resolved through the registry:
     * "tns:Address" with tns mapped to urn:x gives "{urn:x}:Address". An unprefixed reference
     * returns the bare local part, and with no written name the resolved fType is used.
     */
    private fun qualifiedTypeName(declaration: XSElementDeclaration): String {
        val element = declaration as? XSElementDecl ?: throw IllegalStateException("Component found without type")
        val unresolvedTypeName = element.fUnresolvedTypeName ?: return qualify(element.fType.namespace, element.fType.name)

        val namespacePrefix = unresolvedTypeName.prefix ?: return unresolvedTypeName.localpart
        val namespace = lookupNamespace(namespacePrefix)
        return "{$namespace}:${element.fUnresolvedTypeName.localpart}"
    }

    private fun qualify(namespace: String?, name: String): String {
        if (namespace == null) return name
        return "{$namespace}:$name"
    }

    /**
     * Throws rather than returning a partial name when the prefix is unknown.
     */
    private fun lookupNamespace(prefix: String): String {
        return namespaceRegistry.namespaceForPrefixOrNull(prefix)
            ?: throw IllegalStateException("Namespace not found for prefix $prefix")
    }

    /**
     * Same {namespace}:name format as the keys built by loadTypePatterns, but it throws on a
     * nameless element.
     */
    private fun qualifiedElementName(declaration: XSElementDeclaration): String {
        val name = declaration.name ?: throw IllegalStateException("Element found without name")
        val namespace = declaration.namespace

        return if (namespace != null) "{$namespace}:$name" else name
    }

    private fun qualifiedName(typeDefinition: XSObject): String {
        val name = typeDefinition.name ?: throw IllegalStateException("Component found without name")
        val namespace = typeDefinition.namespace
        return if (namespace != null) "{$namespace}:$name" else name
    }

    /**
     * With maxOccurs 3 or unbounded the result is "multiple", even when minOccurs is 0. With
     * minOccurs 0 and maxOccurs 1 it is "optional". With both equal to 1, or with a null particle,
     * the map is empty.
     */
    private fun occurrenceAttributes(particle: XSParticle?): Map<String, String> = particle?.let {
        buildMap {
            if (particle.maxOccurs > 1 || particle.maxOccursUnbounded) put("ralraro_occurs", "multiple")
            else if (particle.minOccurs == 0) put("ralraro_occurs", "optional")
        }
    } ?: emptyMap()

    private fun toSimplePattern(typeDefinition: XSSimpleTypeDefinition): Pattern {
        return when (typeDefinition.builtInKind) {
            XSConstants.STRING_DT,
            XSConstants.TOKEN_DT -> {
                // Enumerations take precedence, so length and pattern facets on an enumerated
                // string are ignored.
                val enumValues = enumValues(typeDefinition)
                if (enumValues.isNotEmpty()) {
                    return EnumPattern(enumValues)
                }

                // Lexical facet values arrive as strings; toInt throws NumberFormatException if
                // one is not a plain integer.
                val maxLength = typeDefinition.getLexicalFacetValue(XSSimpleTypeDefinition.FACET_MAXLENGTH)?.toInt()
                val minLength = typeDefinition.getLexicalFacetValue(XSSimpleTypeDefinition.FACET_MINLENGTH)?.toInt()
                // Only the first pattern facet is kept, and any further ones are ignored.
                val regex = typeDefinition.lexicalPattern?.firstOrNull()?.toString()

                StringPattern(minLength = minLength, maxLength = maxLength, regex = regex)
            }

            // Integer kinds produce a NumberPattern without the decimal-point flag.
            XSConstants.INTEGER_DT,
            XSConstants.INT_DT,
            XSConstants.LONG_DT -> NumberPattern()

            XSConstants.DOUBLE_DT,
            XSConstants.DECIMAL_DT,
            XSConstants.FLOAT_DT -> NumberPattern(hasDecimalPoint = true)

            XSConstants.DATE_DT -> DatePattern
            XSConstants.DATETIME_DT -> DateTimePattern
            XSConstants.TIME_DT -> TimePattern
            XSConstants.BOOLEAN_DT -> BooleanPattern()

            else -> StringPattern()
        }
    }


    /**
     * Gathers enumeration values from every multi-value facet, skipping entries that are not
     * XSValue instances.
     */
    private fun enumValues(typeDefinition: XSSimpleTypeDefinition): List<Value> {
        return (typeDefinition.multiValueFacets ?: emptyList<Any>())
            .filterIsInstance<XSMultiValueFacet>()
            .flatMap { (it.enumerationValues ?: emptyList<Any>()) }
            .filterIsInstance<XSValue>()
            .map { xsValue -> xsValue.actualValue.toValue() }
    }

    /**
     * For example, a BigDecimal is a Number and becomes a NumberValue, while any other object
     * becomes a StringValue of its toString.
     */
    private fun Any?.toValue(): Value = when (this) {
        is String -> StringValue(this)
        is Boolean -> BooleanValue(this)
        is Number -> NumberValue(this)
        null -> NullValue
        else -> StringValue(this.toString())
    }

    /**
     * Only XMLPattern gains the attributes, and incoming keys overwrite existing ones. Every other
     * pattern is returned unchanged.
     */
    private fun Pattern.withAttributes(attributes: Map<String, String>): Pattern =
        when (this) {
            is XMLPattern -> copy(
                pattern = pattern.copy(attributes = pattern.attributes + attributes.wrapAttributes()),
            )

            else -> this
        }

    private fun Map<String, String>.wrapAttributes(): Map<String, Pattern> =
        mapValues { ExactValuePattern(StringValue(it.value)) }

    companion object Factory {
        /**
         * Used by loadSchemaPatterns to build a loader for each schema source path.
         */
        fun create(sourcePath: String): XsdPatternLoader = XsdPatternLoader(sourcePath)
    }
}
