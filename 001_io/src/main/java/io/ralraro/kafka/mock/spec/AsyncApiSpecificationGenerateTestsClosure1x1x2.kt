package io.ralraro.kafka.mock.spec

import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.kafka.mock.AsyncAPITest
import io.ralraro.kafka.mock.AsyncFeature

internal class AsyncApiSpecificationGenerateTestsClosure1x1x2(private val name: String, private val feature: AsyncFeature) :
    (ReturnValue<Pattern>) -> AsyncAPITest {
    override fun invoke(value: ReturnValue<Pattern>): AsyncAPITest {
        val payload = value.value
        return AsyncAPITest(name, payload, feature.resolver)
    }
}
