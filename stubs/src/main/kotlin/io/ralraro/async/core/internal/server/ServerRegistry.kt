// Small working replacement of the maker's async core (io.ralraro.async.core), written from its callers in 002.
package io.ralraro.async.core.internal.server

interface ServerRegistry {
    fun serversFor(topic: String, availableServers: Set<String>, availableProtocols: Set<String>): List<Server>
}

// A server of the spec; its name and url are the host:port bootstrap address.
class Server(private val address: String, private val protocol: String) {
    fun name(): String = address

    fun url(): String = address

    fun protocol(): String = protocol
}
