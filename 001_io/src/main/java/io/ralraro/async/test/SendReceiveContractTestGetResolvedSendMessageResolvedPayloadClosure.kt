package io.ralraro.async.test

import io.ralraro.core.value.Value
import io.ralraro.test.ExampleProcessor
import io.ralraro.test.SubstitutionType

// Bound reference to ExampleProcessor::defaultIfNotExits
internal class SendReceiveContractTestGetResolvedSendMessageResolvedPayloadClosure(
    private val receiver: Any,
) : (String, SubstitutionType) -> Value {
    override fun invoke(name: String, type: SubstitutionType): Value =
        (receiver as ExampleProcessor).defaultIfNotExits(name, type)
}
