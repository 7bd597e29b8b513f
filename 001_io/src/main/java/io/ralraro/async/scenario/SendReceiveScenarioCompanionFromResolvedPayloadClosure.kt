package io.ralraro.async.scenario

import io.ralraro.core.value.Value
import io.ralraro.test.ExampleProcessor
import io.ralraro.test.SubstitutionType

internal class SendReceiveScenarioCompanionFromResolvedPayloadClosure(private val processor: ExampleProcessor) : (String, SubstitutionType) -> Value {
    override fun invoke(type: String, substitutionType: SubstitutionType): Value {
        return processor.ifNotExitsToLookupPattern(type, substitutionType)
    }
}
