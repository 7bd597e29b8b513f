package io.ralraro.kafka.asyncapi.parser

import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.kafka.mock.AsyncAPITest as KafkaPatternBinding
import io.ralraro.kafka.message.SchemaContext

internal class AClosure(
    private val name: String,
    private val schemaContext: SchemaContext
) : (ReturnValue<Pattern>) -> KafkaPatternBinding {
    override fun invoke(value: ReturnValue<Pattern>): KafkaPatternBinding =
        KafkaPatternBinding(name, value.value, schemaContext.resolver)
}
