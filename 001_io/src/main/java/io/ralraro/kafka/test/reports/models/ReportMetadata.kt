/*
 * Immutable report settings; every property has a default, so callers may omit any.
 */
package io.ralraro.kafka.test.reports.models

data class ReportMetadata(
    val title: String = "",
    val brandLogoImagePath: String = "",
    val brandLogoAltText: String = "",
    val fileName: String = "ralraro-report",
)
