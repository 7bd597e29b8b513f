/*
 * Runs an HTTP control API for the Kafka mock on Netty with Jackson JSON handling. A POST to
 * /_expectations decodes an ExpectationsRequest and passes its expectations to the shared
 * KafkaMock, and a GET to /_expectations/verification_status returns that mock's verification
 * result. The server is built when the object is created but only listens after start(), and
 * stop() shuts it down. Each handler turns its failures into a 400 or 500 response with a text
 * body rather than letting them escape.
 */
package io.ralraro.kafka.mock.server

import io.ktor.http.HttpStatusCode
import io.ktor.serialization.jackson.jackson
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.constants.newLine
import io.ralraro.async.core.constants.read
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.kafka.mock.KafkaMock
import io.ralraro.kafka.mock.model.ExpectationsRequest
import kotlin.reflect.typeOf

class APIServer(
    private val kafkaMock: KafkaMock,
    private val port: Int = DEFAULT_API_SERVER_PORT,
) {
    private val executionMode = ExecutionMode.MOCK

    /**
     * Built eagerly with the port fixed at construction, so changing the port later needs a new
     * APIServer.
     */
    private val engine = embeddedServer(Netty, port) {
        install(ContentNegotiation) { jackson() }

        routing {
            post("/_expectations") { handlePostExpectations(call) }
            get("/_expectations/verification_status") { verifyExpectations(call) }
        }
    }

    fun start() {
        consoleLogWithTag("Starting API server on port: $port", executionMode)
        // wait = false returns at once, so the caller keeps running while Netty serves requests on
        // its own threads.
        engine.start(wait = false)
    }

    fun stop() {
        consoleLogWithTag("Stopping API server...", executionMode)
        engine.stop()
    }

    internal suspend fun handlePostExpectations(call: ApplicationCall) {
        try {
            // An empty or null body is rethrown as a content-type error, so it gets the same 400
            // reply as a request with the wrong Content-Type.
            val expectationsRequest = call.receiveNullable<ExpectationsRequest>()
                ?: throw CannotTransformContentToTypeException(typeOf<ExpectationsRequest>())

            val expectations = expectationsRequest.expectations

            expectations.forEach { expectation ->
                consoleLogWithTag(
                    "Received expectation for topic: ${expectation.topic} with message count :${expectation.count}",
                    executionMode
                )
            }

            // Only the expectations list is passed to the mock, after each one is logged.
            kafkaMock.setExpectations(expectations)

            call.respond("Expectations posted successfully!")
        } catch (e: CannotTransformContentToTypeException) {
            consoleLogWithTag("Bad request received. Check if Content-Type header is set as application/json", executionMode)
            // The status is set before respond, which sends the response using the status already
            // set.
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(badContentTypeMessage)
        } catch (e: BadRequestException) {
            consoleLogWithTag("Bad request received. The payload should be in the format: { \"expectations\": [ { \"topic\": <topic>, \"count\": <count> } ], \"ignoreTopics\": [ <topicToBeIgnored> ] }", executionMode)
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(payloadFormatMessage)
        } catch (e: Throwable) {
            consoleLogWithTag(exceptionCauseMessage(e) + newLine + newLine + e.stackTraceToString(), executionMode)
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond("An error occurred while posting the expectations.")
        }
    }

    internal suspend fun verifyExpectations(call: ApplicationCall) {
        try {
            // The result object is returned as JSON through the ContentNegotiation setup.
            val results = kafkaMock.expectationVerificationResult()

            call.respond(results)
        } catch (e: Throwable) {
            consoleLogWithTag(exceptionCauseMessage(e) + newLine + newLine + e.stackTraceToString(), executionMode)
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond("An error occurred while verifying expectation")
        }
    }

    companion object {
        private const val payloadFormatMessage = "The payload should be in the format: { \"expectations\": [ { \"topic\": <topic>, \"count\": <count> } ], \"ignoreTopics\": [ <topicToBeIgnored> ] }"
        private const val badContentTypeMessage = "Bad request received. Check if Content-Type header is set as application/json"
        const val DEFAULT_API_SERVER_PORT = 9999
        private const val apiServerPortEnvVar = "API_SERVER_PORT"
        /**
         * Any failure, from a missing value or a non-numeric one such as "abc"
         * (NumberFormatException), falls back to 9999.
         */
        fun apiServerPort(): Int = try { read(apiServerPortEnvVar).toInt() } catch (e: Throwable) { DEFAULT_API_SERVER_PORT }
    }
}
