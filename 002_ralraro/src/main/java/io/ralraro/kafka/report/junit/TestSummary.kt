/*
 * The total is the sum. For example, 3 passed, 1 failed and 0 aborted gives "Tests run: 4".
 */
package io.ralraro.kafka.report.junit

class TestSummary(
    val successCount: Int,
    val failureCount: Int,
    val abortedCount: Int
) {
    fun toSummary(): String = "Tests run: ${successCount + failureCount + abortedCount}, $successCount passed, $failureCount failed, $abortedCount aborted"
}
