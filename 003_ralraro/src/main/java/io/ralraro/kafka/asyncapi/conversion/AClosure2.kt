package io.ralraro.kafka.asyncapi.conversion

import io.ralraro.core.Resolver
import io.ralraro.kafka.avro.pattern.MessagePattern
import io.ralraro.kafka.example.MessageExample as MessageExample2
import io.ralraro.kafka.example.OperationType

internal class AClosure2(
    private val channelName: String,
    private val example: MessageExample2,
    private val resolver: Resolver,
    private val examples: List<MessageExample2>
) : (Int, MessagePattern) -> List<AsyncExample> {
    override fun invoke(i: Int, messagePattern: MessagePattern): List<AsyncExample> {
        val name = "[$i] ($channelName) ${example.name}"
        val generated = messagePattern.fillGeneratedValue(example, resolver)

        val generatedExample = AsyncExample(
            name,
            example.channelName,
            example.operation,
            generated?.payload ?: "",
            generated?.headers ?: emptyMap()
        )

        val srcExamples = examples.filter { it.name == example.name && it.operation == OperationType.SUBSCRIBE.toString() }
        val outputs: List<AsyncExample> =
            srcExamples.map { AsyncExample(name, it.channelName, it.operation, it.payload, it.headers) }

        return outputs + generatedExample
    }

}
