package io.ralraro.kafka.mock.api

import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post

class ApiServerServerClosure1x2(private val apiServer: ApiServer) : (Routing) -> Unit {
    override fun invoke(it: Routing) {
        it.post("/_verifications") {
            apiServer.postVerifications(this.context)
        }

        it.post("/_expectations") {
            apiServer.postExpectations(this.context)
        }

        it.post("/_expectations/verifications") {
            apiServer.verifyExpectations(this.context)
        }

        it.get("/_expectations/verification_status") {
            apiServer.verifyExpectations(this.context)
        }
    }
}
