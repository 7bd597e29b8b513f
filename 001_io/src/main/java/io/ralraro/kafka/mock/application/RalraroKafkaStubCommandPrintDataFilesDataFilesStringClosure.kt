package io.ralraro.kafka.mock.application

import java.io.File

// Renders a data file path indented for listing.
private object RalraroKafkaStubCommandPrintDataFilesDataFilesStringClosure : Function1<File, CharSequence> {
    override fun invoke(file: File): CharSequence = file.path.prependIndent("  ")
}
