/*
 * Builds "STATUS: name", then the failure's message indented by two spaces, or its toString when
 * it has no message. Null inputs give UNKNOWN and an empty name.
 */
package io.ralraro.kafka.report.junit

import org.junit.platform.engine.TestExecutionResult
import org.junit.platform.launcher.TestIdentifier

object ResultFormatter {
    fun format(identifier: TestIdentifier?, result: TestExecutionResult?): String {
        val status = result?.status?.name ?: "UNKNOWN"
        val line = "$status: ${identifier?.displayName ?: ""}"
        val failure = result?.throwable?.orElse(null) ?: return line

        return line + System.lineSeparator() + (failure.message ?: failure.toString()).prependIndent("  ")
    }
}
