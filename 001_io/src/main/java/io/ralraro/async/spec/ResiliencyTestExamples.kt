/*
 * Builds the examples of one resiliency test from a generated message pattern: the request
 * generated from the pattern, plus the stored subscribe examples that share the example's name. An
 * instance is a function of (index, pattern), so it can be passed wherever such a mapper is
 * expected.
 */
package io.ralraro.async.spec

import io.ralraro.async.models.MessageExample
import io.ralraro.async.models.OperationType
import io.ralraro.async.patterns.MessagePattern
import io.ralraro.core.Resolver

internal class ResiliencyTestExamples(private val label: String, private val messageExample: MessageExample, private val resolver: Resolver, private val messageExamples: List<MessageExample>) : (Int, MessagePattern) -> List<AsyncExample> {
    override fun invoke(exampleIndex:Int, generatedPattern: MessagePattern): List<AsyncExample> {
        // Every returned example shares this name, e.g. "[2] (negative) order".
        val exampleName = "[$exampleIndex] ($label) ${messageExample.name}"
        val generatedExample = generatedPattern.generate(messageExample, resolver)
        // If generation gives null, the example gets an empty payload and no headers.
        val exampleWithGeneratedPayload = AsyncExample(exampleName, messageExample.topic, messageExample.operation, generatedExample?.payload ?: "", generatedExample?.headers ?: emptyMap())

        // The matching subscribe examples come first, and the generated request is last in the
        // list.
        return messageExamples.filter {
            it.name == messageExample.name && it.operation == OperationType.SUBSCRIBE.toString()
        }.map { example ->
            AsyncExample(exampleName, example.topic, example.operation, example.payload, example.headers)
        } + exampleWithGeneratedPayload
    }
}
