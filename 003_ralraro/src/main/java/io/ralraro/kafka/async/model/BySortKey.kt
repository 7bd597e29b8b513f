/*
 * Orders scenarios by their sort keys using compareValues, so any null keys sort first.
 */
package io.ralraro.kafka.async.model

import io.ralraro.kafka.example.channel.SendReceiveScenario

class BySortKey : Comparator<SendReceiveScenario> {
    override fun compare(
        o1: SendReceiveScenario,
        o2: SendReceiveScenario
    ): Int {
        return compareValues(o1.getSortKey(), o2.getSortKey())
    }
}
