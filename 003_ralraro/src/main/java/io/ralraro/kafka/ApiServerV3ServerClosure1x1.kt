package io.ralraro.kafka

import io.ktor.serialization.jackson.jackson
import io.ktor.server.plugins.contentnegotiation.ContentNegotiationConfig

internal object ApiServerV3ServerClosure1x1 : (ContentNegotiationConfig) -> Unit {
    override fun invoke(config: ContentNegotiationConfig) {
        config.jackson()
    }
}
