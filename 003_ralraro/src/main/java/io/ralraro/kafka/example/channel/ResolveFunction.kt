package io.ralraro.kafka.example.channel

import io.ralraro.core.value.Value
import io.ralraro.test.ExampleProcessor
import io.ralraro.test.SubstitutionType
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ResolveFunction(receiver: Any) :
    FunctionReferenceImpl(
        2,
        receiver,
        ExampleProcessor::class.java,
        "ifNotExitsToLookupPattern",
        "ifNotExitsToLookupPattern(Ljava/lang/String;Lio/ralraro/test/SubstitutionType;)Lio/ralraro/core/value/Value;",
        0
    ), Function2<String, SubstitutionType, Value> {
    fun lookupPattern(name: String, type: SubstitutionType): Value {
        return (receiver as ExampleProcessor).ifNotExitsToLookupPattern(name, type)
    }

    override fun invoke(name: String, type: SubstitutionType): Value {
        return lookupPattern(name, type)
    }
}
