package io.ralraro.kafka.mock.server

import io.ktor.server.application.call
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post

internal class APIServerServerClosure1x2(private val server: APIServer): (Routing) -> Unit {
    override fun invoke(routing: Routing) {
        with (routing) {
            post("/_expectations", APIServerServerClosure1x2x1(server))
            get("/_expectations/verification_status") {
                server.verifyExpectations(call)
            }
        }
    }
}
