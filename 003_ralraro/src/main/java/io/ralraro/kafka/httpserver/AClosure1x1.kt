package io.ralraro.kafka.httpserver

import io.ktor.serialization.jackson.jackson
import io.ktor.server.plugins.contentnegotiation.ContentNegotiationConfig

object AClosure1x1 : (ContentNegotiationConfig) -> Unit {
    override fun invoke(config: ContentNegotiationConfig) {
        config.jackson()
    }
}
