/*
 * Reads an XSD file in two ways. It loads the file as a Xerces XSModel for schema processing. It
 * also parses it as a namespace-aware DOM, used to read the target namespace and the files the
 * schema imports or includes. The DOM is parsed on first use and kept, while xsModel loads the
 * file again on every call.
 */
package io.ralraro.kafka.xsd

import org.apache.xerces.impl.xs.XMLSchemaLoader
import org.apache.xerces.xs.XSModel
import org.w3c.dom.Element
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory

private const val XML_SCHEMA_NAMESPACE = "http://www.w3.org/2001/XMLSchema"

class SchemaParser(private val path: String) {
    private val schemaFile = File(path)

    private val root: Element by lazy {
        val factory = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
        factory.newDocumentBuilder().parse(schemaFile).documentElement
    }

    fun xsModel(): XSModel =
        XMLSchemaLoader().loadURI(schemaFile.toURI().toString())
            ?: throw IllegalStateException("Could not load the XML schema at $path")

    /**
     * DOM gives an empty string for a missing attribute, and that becomes null here.
     */
    fun targetNamespace(): String? = root.getAttribute("targetNamespace").ifEmpty { null }

    fun schemaSources(): List<SchemaSource> {
        val references = root.getElementsByTagNameNS(XML_SCHEMA_NAMESPACE, "import").toList() +
            root.getElementsByTagNameNS(XML_SCHEMA_NAMESPACE, "include").toList()

        // References without schemaLocation are skipped. A relative location resolves against this
        // schema's folder, e.g. types/a.xsd next to /s/main.xsd gives /s/types/a.xsd. An include
        // has no namespace attribute, so it is named by its location.
        return references.mapNotNull { reference ->
            val location = reference.getAttribute("schemaLocation").ifEmpty { return@mapNotNull null }
            val file = File(location).takeIf { it.isAbsolute } ?: schemaFile.absoluteFile.parentFile.resolve(location)
            SchemaSource(reference.getAttribute("namespace").ifEmpty { location }, file.path)
        }
    }

    /**
     * Keeps only the element nodes of the list.
     */
    private fun org.w3c.dom.NodeList.toList(): List<Element> =
        (0 until length).map { item(it) }.filterIsInstance<Element>()
}
