/*
 * Wraps a subscriber thread so that closing it interrupts that thread.
 */
package io.ralraro.kafka.mock

import java.io.Closeable

class KafkaSubscriber(private val subscriberThread: Thread) : Closeable {
    override fun close() {
        subscriberThread.interrupt()
    }
}
