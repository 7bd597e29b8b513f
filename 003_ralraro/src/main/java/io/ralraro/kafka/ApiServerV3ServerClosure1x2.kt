package io.ralraro.kafka

import io.ktor.server.application.call
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post

internal class ApiServerV3ServerClosure1x2(private val apiServer: ApiServerV3) : (Routing) -> Unit {
    override fun invoke(routing: Routing) {
        routing.post("/_verifications") { apiServer.postVerifications(call) }
        routing.post("/_expectations") { apiServer.postExpectations(call) }
        routing.post("/_expectations/verifications") { apiServer.verifyExpectations(call) }
        routing.get("/_expectations/verification_status") { apiServer.verifyExpectations(call) }
    }
}
