package io.ralraro.async.v3.spec

import io.ralraro.async.scenario.SendReceiveScenario

class AsyncApiSpecificationV3ToFeatureLambdaLambdaInlinedSortedByClosure4x3x1: Comparator<SendReceiveScenario> {
    override fun compare(o1: SendReceiveScenario, o2: SendReceiveScenario): Int {
        return compareValues(o1.exampleName, o2.exampleName)
    }
}
