package io.ralraro.kafka.mock.server

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.util.pipeline.PipelineContext

// Route handler that forwards the incoming call to the server's post-expectations handling.
internal class APIServerServerClosure1x2x1(private val server: APIServer) :
    suspend PipelineContext<Unit, ApplicationCall>.(Unit) -> Unit by {
        server.handlePostExpectations(call)
    }
