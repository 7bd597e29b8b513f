/*
 * Shared helpers for the async module: tagged console output through the core logger or stderr, a
 * wrapper that turns any thrown Exception into null, and lookup of overlay text for a spec file.
 * Overlay lookup tries a sibling file named after the spec first, then the path in the
 * OVERLAY_FILE flag, and otherwise returns an empty string.
 */
package io.ralraro.async.utils

import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.Flags

import java.io.File
import org.yaml.snakeyaml.Yaml

internal const val EXAMPLES_DIR = "EXAMPLES_DIR"
internal const val OVERLAY_FILE = "OVERLAY_FILE"
internal const val CONSUMER_GROUP_ID = "CONSUMER_GROUP_ID"
internal const val RALRARO_TAG = "[Ralraro]"
internal const val RALRARO_TEST_TAG = "[Ralraro::Test]"
internal const val RALRARO_MOCK_TAG = "[Ralraro::Mock]"
internal const val POSITIVE_RESILIENCY_TEST_ID = "+ve"
internal const val NEGATIVE_RESILIENCY_TEST_ID = "-ve"
internal const val KAFKA_HOST = "KAFKA_HOST"
internal const val KAFKA_PORT = "KAFKA_PORT"
private val LINE_SEPARATOR = System.lineSeparator()

internal fun consoleLogWithTag(message: Any? = "") {
    logger.log("$RALRARO_TAG $message")
}
internal fun consoleLogWithTestTag(message: Any? = "") {
    logger.log("$RALRARO_TEST_TAG $message")
}

internal fun consoleLogWithMockTag(message: Any? = "") {
    logger.log("$RALRARO_MOCK_TAG $message")
}
internal fun consoleErrPrintlnWithTag(message: Any? = "") {
    System.err.println("$RALRARO_TAG $message")
}

internal fun consoleErrPrintlnWithTestTag(message: Any? = "") {
    System.err.println("$RALRARO_TEST_TAG $message")
}

internal fun consoleLogStartOfTheTest(testName: String) {
    logger.log("\nStarting test >> $testName\n")
}

internal fun consoleLogEndOfTheTest() {
    logger.log("<< Test finished\n")
}

internal val newLine: String
    get() = LINE_SEPARATOR

/**
 * Only Exception is caught, so Errors still propagate, and a block that itself returns null looks
 * the same as a failed one.
 */
internal fun <T> tryOrNull(block: () -> T): T? {
    return try {
        block()
    } catch (e: Exception) {
        null
    }
}

// A spec goes to the 3.0.0 engines by its own asyncapi field, not by a "3.0.0" anywhere in its text
internal fun isAsyncApi3Spec(specPath: String): Boolean =
    (Yaml().load(File(specPath).readText()) as Map<*, *>)["asyncapi"] == "3.0.0"

internal fun getOverlayContent(specFile: File): String {
    // A spec path with no directory part resolves against the working directory.
    val parentDir: File = specFile.parentFile ?: File(".")

    // For example, specs/orders.yaml looks for specs/orders_overlay.yaml, and that sibling wins
    // over the flag.
    val sameNameAsSpecFile: File =
        parentDir.resolve(specFile.nameWithoutExtension + "_overlay.yaml")
    if (sameNameAsSpecFile.exists()) return sameNameAsSpecFile.readText()

    val overlayFilePath: String? = Flags.getStringValue(OVERLAY_FILE)

    val overlayContent: String? = overlayFilePath?.let { overlayPath ->
        if (!File(overlayPath).exists()) {
            throw ContractException("Could not find overlay file at $overlayPath", overlayPath)
        }
        File(overlayPath).readText()
    }

    return overlayContent ?: ""
}
