/*
 * Lets a thread be stopped with close or use by interrupting it.
 */
package io.ralraro.kafka.message

import java.io.Closeable

class ThreadCloser(private val thread: Thread) : Closeable {
    override fun close() {
        thread.interrupt()
    }
}
