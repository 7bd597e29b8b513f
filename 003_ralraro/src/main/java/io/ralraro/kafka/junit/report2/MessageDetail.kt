/*
 * Holds one message's name, error, text and skipped flag, which can be built from an XML DOM
 * element.
 */
package io.ralraro.kafka.junit.report2

import org.w3c.dom.Element

data class MessageDetail(val name: String, val error: String, val message: String, val skipped: Boolean) {
    /**
     * The error comes from the "value" attribute, and skipped is set only when "skipped" is
     * exactly "true".
     */
    constructor(element: Element) : this(
        name = element.getAttribute("name"),
        error = element.getAttribute("value"),
        message = element.textContent,
        skipped = element.getAttribute("skipped") == "true"
    )
}
