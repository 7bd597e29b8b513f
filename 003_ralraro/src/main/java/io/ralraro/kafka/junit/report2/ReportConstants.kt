/*
 * Groups private string names for skipped, failed and passing icons and for error and skipped
 * messages.
 */
package io.ralraro.kafka.junit.report2

object ReportConstants {
    private const val ICON_SKIPPED = "icon-skipped"
    private const val ICON_FAIL = "icon-fail"
    private const val ICON_PASS = "icon-pass"
    private const val ERROR_MESSAGE = "error-message"
    private const val SKIPPED_MESSAGE = "skipped-message"
}
