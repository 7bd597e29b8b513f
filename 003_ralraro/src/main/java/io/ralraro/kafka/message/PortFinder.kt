/*
 * Picks a free local port by asking the operating system for one.
 */
package io.ralraro.kafka.message

import io.ralraro.core.log.logger
import java.net.ServerSocket

fun findFreePort(mockName: String): Int {
    // Port 0 lets the system choose the port. The socket is closed right away, so the port is free
    // for the caller to bind.
    val port = ServerSocket(0).use { it.localPort }
    if (port > 0) {
        logger.log("Free port found: $port for $mockName")
        return port
    } else {
        throw RuntimeException("Could not find a free port")
    }
}
