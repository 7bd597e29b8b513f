package io.ralraro.kafka.async.model

import io.ralraro.kafka.example.channel.SendReceiveScenario

class BClosure2<T> : Comparator<T> {
    override fun compare(
        o1: T,
        o2: T
    ): Int {
        return compareValues((o1 as SendReceiveScenario).getSortKey(), (o2 as SendReceiveScenario).getSortKey())
    }
}
