package io.ralraro.kafka.async.model

import java.io.File

// Accepts only regular files with a ".json" extension.
internal object IsJsonFile : (File) -> Boolean {
    override fun invoke(file: File): Boolean {
        // The extension check is case-sensitive, so "a.JSON" and directories named "a.json" are
        // rejected.
        return file.isFile && file.extension == "json"
    }
}
