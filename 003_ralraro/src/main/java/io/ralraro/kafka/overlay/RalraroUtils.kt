/*
 * Shared helpers for tagged logging to the logger or standard error, a runner that turns
 * exceptions into null, and overlay loading. readOverlayText first looks beside the spec file for
 * a conventionally named overlay, then falls back to a path from a flag, and otherwise yields
 * empty text.
 */
package io.ralraro.kafka.overlay

import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.Flags
import io.ralraro.kafka.OVERLAY_FILE
import io.ralraro.kafka.RALRARO_MOCK_TAG
import io.ralraro.kafka.RALRARO_TAG
import io.ralraro.kafka.RALRARO_TEST_TAG
import java.io.File

fun logInfo(message: Any? = ""): Unit = logger.log("$RALRARO_TAG ${message}")

fun logTest(message: Any? = ""): Unit = logger.log("$RALRARO_TEST_TAG ${message}")

fun logMock(message: Any? = ""): Unit = logger.log("$RALRARO_MOCK_TAG ${message}")

/**
 * Bypasses the logger and prints straight to standard error.
 */
fun errorLog(message: Any? = ""): Unit = System.err.println("$RALRARO_TAG ${message}")

fun errorTestLog(message: Any? = ""): Unit = System.err.println("$RALRARO_TEST_TAG ${message}")

fun logTestStart(message: String) = logger.log("\nStarting test >> $message\n")

fun logTestFinished() = logger.log("<< Test finished\n")

val lineSeparator: String = System.lineSeparator()

// Runs the block and returns null if it throws
fun <T> runOrNull(block: () -> T): T? =
    try {
        block()
    } catch (e: Exception) {
        // Only Exception subclasses become null; Errors still propagate.
        null
    }

fun readOverlayText(baseSpecFile: File): String {
    // A bare file name has no parent, so the current directory is searched.
    val specDir = baseSpecFile.parentFile ?: File(".")
    // For example, specs/api.yaml resolves to specs/api_overlay.yaml.
    val conventionallyNamedOverlayFile = specDir.resolve(baseSpecFile.nameWithoutExtension + "_overlay.yaml")

    if(conventionallyNamedOverlayFile.exists()) {
        consoleLog("$RALRARO_TAG Applying the overlay file specified at: ${conventionallyNamedOverlayFile.path}")

        return conventionallyNamedOverlayFile.readText()
    }

    val overlayFilePathValue = Flags.getStringValue(OVERLAY_FILE)
    val overlayFileContent = overlayFilePathValue?.let {
        val overlayFile = File(overlayFilePathValue)

        consoleLog("$RALRARO_TAG Applying the overlay file specified at: ${overlayFile.path}")
        // A flag naming a missing file fails loudly instead of silently using no overlay.
        if(!overlayFile.exists())
            throw ContractException("Could not find overlay file at ${overlayFilePathValue}", overlayFilePathValue)
        overlayFile.readText()
    }

    return overlayFileContent ?: ""
}
