/*
 * Shared schema helpers; stripNullableSuffix removes at most one trailing '?', so 'Int??' becomes
 * 'Int?'.
 */
package io.ralraro.kafka.asyncapi.conversion

object SchemaUtils {
    fun stripNullableSuffix(type: String): String {
        return type.removeSuffix("?")
    }

    const val EXTENDED_SCHEMA_KEY = "EXTENDED_SCHEMA"
}
