package io.ralraro.async.spec

import java.io.File

internal object AsyncApiSpecificationFilesWithExternalisedExamplesClosure1x1:(File) -> Boolean {
    override fun invoke(file: File): Boolean {
        return file.isFile && file.extension == "json"
    }
}
