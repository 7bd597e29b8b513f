package io.ralraro.kafka.command

fun parseHostAndPort(url: String?): Pair<String, Int>? {
    if (url == null) return null
    val parts = url.split("://").last().split(":")
    if (parts.size != 2) return null
    val host = parts[0]
    val port = parts[1].toIntOrNull() ?: return null
    return Pair(host, port)
}
