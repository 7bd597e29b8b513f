package io.ralraro.async.v3.spec

import java.io.File

internal object AsyncApiSpecificationV3FilesWithExternalisedExamplesClosure1x1: (File) -> Boolean {
    override fun invoke(file: File): Boolean {
        return file.isFile && file.extension == "json"
    }
}
