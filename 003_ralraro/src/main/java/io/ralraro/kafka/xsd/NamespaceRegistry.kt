/*
 * fromXsd parses the whole file once and keeps only the root's declarations. Lookups are then
 * answered from those maps without touching the file again.
 */
package io.ralraro.kafka.xsd

import java.io.File
import javax.xml.parsers.DocumentBuilderFactory

// The namespace declarations (xmlns, xmlns:prefix) of an XSD's root element
class NamespaceRegistry(private val namespaces: Map<String, String>, private val defaultNamespace: String?) {
    fun namespaces(): Map<String, String> = namespaces

    fun defaultNamespace(): String? = defaultNamespace

    fun namespaceForPrefixOrNull(prefix: String): String? = namespaces[prefix]

    companion object {
        fun fromXsd(path: String): NamespaceRegistry {
            // Declarations on nested elements are not collected, only those on the root. A missing
            // or malformed file throws.
            val factory = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
            val root = factory.newDocumentBuilder().parse(File(path)).documentElement
            val attributes = root.attributes
            val declarations = (0 until attributes.length).map { attributes.item(it) }

            val namespaces = declarations.filter { it.nodeName.startsWith("xmlns:") }
                .associate { it.nodeName.removePrefix("xmlns:") to it.nodeValue }
            // Null when the root declares no default namespace. Unknown prefixes also give null
            // from namespaceForPrefixOrNull.
            val defaultNamespace = declarations.firstOrNull { it.nodeName == "xmlns" }?.nodeValue

            return NamespaceRegistry(namespaces, defaultNamespace)
        }
    }
}
