/*
 * Holds one test message's name, error, text and skipped flag.
 */
package io.ralraro.async.junit.report

import org.w3c.dom.Element

data class MessageDetail(val name: String, val error: String, val message: String, val skipped: Boolean) {
    /**
     * The value attribute becomes error, and skipped is true only for the exact string "true".
     */
    constructor(node: Element): this(name = node.getAttribute("name"), error = node.getAttribute("value"), message = node.textContent, skipped = node.getAttribute("skipped") == "true")
}
