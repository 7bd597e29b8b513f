package io.ralraro.kafka.xsd

// A schema file imported or included by another XSD
class SchemaSource(private val sourceName: String, private val path: String) {
    fun sourceName(): String = sourceName

    fun path(): String = path
}
