// Small working replacement of the maker's async core (io.ralraro.async.core), written from its callers in 002.
package io.ralraro.async.core.constants

val newLine: String = System.lineSeparator()

// A system property, else an environment variable, else "".
fun read(name: String): String = System.getProperty(name) ?: System.getenv(name) ?: ""

enum class SchemaRegistryKind {
    CONFLUENT, DEFAULT;

    companion object {
        fun fromEnvOrProperty(): SchemaRegistryKind =
            entries.firstOrNull { it.name.equals(read("SCHEMA_REGISTRY_KIND"), ignoreCase = true) } ?: DEFAULT
    }
}
