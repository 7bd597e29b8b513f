/*
 * Predicate that accepts only existing regular files with the exact lowercase extension json.
 */
package io.ralraro.kafka.asyncapi.conversion

import java.io.File

internal object IsJsonFile : (File) -> Boolean {
    override fun invoke(file: File): Boolean {
        return file.isFile && file.extension == "json"
    }
}
