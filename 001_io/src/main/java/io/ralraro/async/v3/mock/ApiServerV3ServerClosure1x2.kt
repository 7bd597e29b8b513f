package io.ralraro.async.v3.mock

import io.ktor.server.application.call
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post

internal class ApiServerV3ServerClosure1x2(private val apiServer: ApiServerV3) : (Routing) -> Unit {
    override fun invoke(it: Routing) {
        it.post("/_verifications") {
            apiServer.postVerifications(call)
        }

        it.post("/_expectations") {
            apiServer.postExpectations(call)
        }

        it.post("/_expectations/verifications") {
            apiServer.verifyExpectations(call)
        }

        it.get("/_expectations/verification_status") {
            apiServer.verifyExpectations(call)
        }
    }
}
