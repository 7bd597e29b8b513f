/*
 * Redirects java.util.logging output into SLF4J: resetting the LogManager drops JUL's handlers and
 * configuration before the bridge is installed.
 */
package io.ralraro.async.ralraro.kafka

import java.util.logging.LogManager

import org.slf4j.bridge.SLF4JBridgeHandler

object JULForwarder {
    fun forward() {
        val logManager = LogManager.getLogManager()
        logManager.reset()

        SLF4JBridgeHandler.removeHandlersForRootLogger()
        SLF4JBridgeHandler.install()
    }
}
