/*
 * Holds report title, brand logo path and alt text, and output file name, each with a default.
 */
package io.ralraro.kafka.junit.report.metadata

data class ReportMetadata(val title: String = "", val brandLogoImagePath: String = "", val brandLogoAltText: String = "", val fileName: String = "ralraro-report")
