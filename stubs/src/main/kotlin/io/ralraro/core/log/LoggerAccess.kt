// Small working replacement of the maker's core logging (io.ralraro.core.log), written from its callers.
// Kept apart from Logging.kt: `getLogger()` would clash there with the JVM getter of `logger`.
package io.ralraro.core.log

fun getLogger(): LogStrategy = logger

fun setLogger(strategy: LogStrategy) {
    logger = strategy
}
