package io.ralraro.kafka.mock.api

import io.ktor.serialization.jackson.jackson
import io.ktor.server.plugins.contentnegotiation.ContentNegotiationConfig

object ApiServerServerClosure1x1: (ContentNegotiationConfig) -> Unit {
    override fun invoke(config: ContentNegotiationConfig) {
        config.jackson()
    }
}
