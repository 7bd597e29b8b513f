// Small working replacement of the maker's core library (io.ralraro.core.value), written from its callers in the
// three parts: the values that messages are parsed into, matched and generated as.
package io.ralraro.core.value

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import java.math.BigDecimal
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.w3c.dom.Node

interface Value {
    fun toStringLiteral(): String
}

data class StringValue(val string: String = "") : Value {
    override fun toStringLiteral(): String = string
    override fun toString(): String = string
}

class NumberValue(val number: Number) : Value {
    override fun toStringLiteral(): String = number.toString()
    override fun toString(): String = toStringLiteral()

    private fun asBigDecimal(): BigDecimal = BigDecimal(number.toString())

    override fun equals(other: Any?): Boolean =
        other is NumberValue && asBigDecimal().compareTo(other.asBigDecimal()) == 0

    override fun hashCode(): Int = asBigDecimal().stripTrailingZeros().hashCode()
}

data class BooleanValue(val booleanValue: Boolean) : Value {
    override fun toStringLiteral(): String = booleanValue.toString()
    override fun toString(): String = toStringLiteral()
}

object NullValue : Value {
    override fun toStringLiteral(): String = "null"
    override fun toString(): String = toStringLiteral()
}

class BinaryValue(val byteArray: ByteArray) : Value {
    override fun toStringLiteral(): String = String(byteArray)
    override fun toString(): String = toStringLiteral()
    override fun equals(other: Any?): Boolean = other is BinaryValue && byteArray.contentEquals(other.byteArray)
    override fun hashCode(): Int = byteArray.contentHashCode()
}

data class JSONObjectValue(val jsonObject: Map<String, Value> = emptyMap()) : Value {
    override fun toStringLiteral(): String = prettyJson(this)
    override fun toString(): String = toStringLiteral()

    fun findFirstChildByPath(path: String): Value? =
        path.split(".").fold(this as Value?) { current, step ->
            (current as? JSONObjectValue)?.jsonObject?.get(step)
        }
}

data class JSONArrayValue(val list: List<Value> = emptyList()) : Value {
    override fun toStringLiteral(): String = prettyJson(this)
    override fun toString(): String = toStringLiteral()
}

// An XML element: its name, attributes and child nodes (XMLNode or StringValue for text).
data class XMLNode(val name: String, val attributes: Map<String, String>, val childNodes: List<Value>) : Value {
    override fun toStringLiteral(): String {
        val attributeText = attributes.entries.joinToString("") { (key, value) -> " $key=\"${escapeXml(value)}\"" }
        if (childNodes.isEmpty()) return "<$name$attributeText/>"
        val content = childNodes.joinToString("") { if (it is StringValue) escapeXml(it.string) else it.toStringLiteral() }
        return "<$name$attributeText>$content</$name>"
    }

    override fun toString(): String = toStringLiteral()

    val localName: String get() = name.substringAfter(":")

    val text: String get() = childNodes.filterIsInstance<StringValue>().joinToString("") { it.string }
}

val emptyString: Value = StringValue("")

fun toXMLNode(xml: String): Value {
    val factory = DocumentBuilderFactory.newInstance()
    val document = factory.newDocumentBuilder().parse(xml.trim().byteInputStream())
    return toXMLNode(document.documentElement)
}

private fun toXMLNode(element: Element): XMLNode {
    val attributes = (0 until element.attributes.length).map { element.attributes.item(it) }
        .associate { it.nodeName to it.nodeValue }
    val children = (0 until element.childNodes.length).map { element.childNodes.item(it) }.mapNotNull { node ->
        when (node.nodeType) {
            Node.ELEMENT_NODE -> toXMLNode(node as Element)
            Node.TEXT_NODE, Node.CDATA_SECTION_NODE -> node.nodeValue.takeIf { it.isNotBlank() }?.let { StringValue(it.trim()) }
            else -> null
        }
    }
    return XMLNode(element.tagName, attributes, children)
}

private fun escapeXml(text: String): String =
    text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

private val objectMapper = ObjectMapper()

private fun prettyJson(value: Value): String =
    objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(toJsonNode(value))

fun toJsonNode(value: Value): JsonNode {
    val factory = JsonNodeFactory.instance
    return when (value) {
        is JSONObjectValue -> factory.objectNode().also { node ->
            value.jsonObject.forEach { (key, child) -> node.set<JsonNode>(key, toJsonNode(child)) }
        }
        is JSONArrayValue -> factory.arrayNode().also { node -> value.list.forEach { node.add(toJsonNode(it)) } }
        is StringValue -> factory.textNode(value.string)
        is NumberValue -> when (val number = value.number) {
            is Int -> factory.numberNode(number)
            is Long -> factory.numberNode(number)
            is Short -> factory.numberNode(number)
            is Byte -> factory.numberNode(number)
            is Float -> factory.numberNode(number)
            is Double -> factory.numberNode(number)
            is BigDecimal -> factory.numberNode(number)
            is java.math.BigInteger -> factory.numberNode(number)
            else -> factory.numberNode(BigDecimal(number.toString()))
        }
        is BooleanValue -> factory.booleanNode(value.booleanValue)
        is NullValue -> factory.nullNode()
        else -> factory.textNode(value.toStringLiteral())
    }
}

fun toValue(node: JsonNode): Value = when {
    node.isObject -> JSONObjectValue(node.properties().associate { (key, child) -> key to toValue(child) })
    node.isArray -> JSONArrayValue(node.map { toValue(it) })
    node.isNumber -> NumberValue(node.numberValue())
    node.isBoolean -> BooleanValue(node.booleanValue())
    node.isNull -> NullValue
    else -> StringValue(node.asText())
}
