/*
 * Finds a free port by binding port zero, and logs it under the service name.
 */
package io.ralraro.kafka.mock

import io.ralraro.core.log.logger
import java.net.ServerSocket

fun findRandomFreePort(serviceName: String): Int {
    // The socket closes at once, so the port is free but not reserved.
    val port = ServerSocket(0).use { it.localPort }

    if (port > 0) {
        logger.log("Free port found: $port for $serviceName")
        return port
    }

    throw RuntimeException("Could not find a free port")
}
