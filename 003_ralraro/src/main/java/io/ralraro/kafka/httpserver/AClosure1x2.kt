package io.ralraro.kafka.httpserver

import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post

class AClosure1x2(private val server: ApiServer) : (Routing) -> Unit {
    override fun invoke(routing: Routing) {
        routing.post("/_verifications") {
            server.handlePublish(context)
        }
        routing.post("/_expectations") {
            server.handleExpectations(context)
        }
        routing.post("/_expectations/verifications") {
            server.handleVerify(context)
        }
        routing.get("/_expectations/verification_status") {
            server.handleVerify(context)
        }
    }
}
