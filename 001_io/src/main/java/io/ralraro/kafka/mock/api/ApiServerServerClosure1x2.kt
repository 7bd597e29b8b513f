package io.ralraro.kafka.mock.api

import io.ktor.server.application.call
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post

class ApiServerServerClosure1x2(private val apiServer: ApiServer) : (Routing) -> Unit {
    override fun invoke(it: Routing) {
        it.post("/_verifications") {
            with(apiServer) { call.postVerifications() }
        }

        it.post("/_expectations") {
            with(apiServer) { call.postExpectations() }
        }

        it.post("/_expectations/verifications") {
            with(apiServer) { call.verifyExpectations() }
        }

        it.get("/_expectations/verification_status") {
            with(apiServer) { call.verifyExpectations() }
        }
    }
}
