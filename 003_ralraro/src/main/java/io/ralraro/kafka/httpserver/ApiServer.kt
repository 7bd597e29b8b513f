/*
 * An embedded Netty HTTP server exposes control endpoints for an EmbeddedKafkaMock. Clients can
 * post one Kafka message to check whether a matching one was received, post a list of expectations
 * to store on the mock, and read back verification results. ApiServerRoutes maps four paths onto
 * ApiServer's handlers, and JacksonContentNegotiation makes request and response bodies go through
 * Jackson JSON. The engine is built when ApiServer is constructed but listens only after start(),
 * and stop() shuts it down.
 */
package io.ralraro.kafka.httpserver

import io.ktor.http.HttpStatusCode
import io.ktor.serialization.jackson.jackson
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.contentnegotiation.ContentNegotiationConfig
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.kafka.Expectation
import io.ralraro.kafka.message.EmbeddedKafkaMock
import io.ralraro.kafka.message.KafkaMessage
import io.ralraro.kafka.overlay.logMock
import kotlin.reflect.typeOf

/**
 * Without an explicit port, the server binds to 9999.
 */
class ApiServer(val mock: EmbeddedKafkaMock, private val port: Int = 9999) {
    /**
     * The engine is configured eagerly at construction, so the routes are already bound to this
     * instance before start() is called.
     */
    private val server: NettyApplicationEngine =
        embeddedServer(Netty, port = port) {
            install(ContentNegotiation, JacksonContentNegotiation)

            routing(ApiServerRoutes(this@ApiServer))
        }

    fun start() {
        logMock("Starting api server on port:$port")
        // wait = false makes start() return at once instead of blocking the calling thread until
        // the server stops.
        server.start(wait = false)
    }

    fun stop() {
        logMock("Stopping api server...")
        server.stop()
    }

    internal suspend fun handlePublish(call: ApplicationCall) {
        try {
            // A body that deserializes to null is turned into the same exception as a wrong
            // content type, so it gets the same 400 reply about the Content-Type header.
            val message =
                call.receiveNullable<KafkaMessage>() ?: throw CannotTransformContentToTypeException(typeOf<KafkaMessage>())

            val result = mock.hasMatchingReceived(message)

            call.respond(ReceivedResponse(result))
        } catch (e: CannotTransformContentToTypeException) {
            logMock(INVALID_CONTENT_TYPE_MESSAGE)
            // The status is set before respond(), so the plain-text body goes out with 400 rather
            // than the default 200.
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(INVALID_CONTENT_TYPE_MESSAGE)
        } catch (e: BadRequestException) {
            val logMessage = "Bad request received. $INVALID_PAYLOAD_MESSAGE"
            logMock(logMessage)
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(INVALID_PAYLOAD_MESSAGE)
        } catch (e: Throwable) {
            // For unexpected failures, the full stack trace is logged but only a generic message
            // is returned to the client.
            logMock(exceptionCauseMessage(e) + "\n\n" + e.stackTraceToString())
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond("An error occurred while verifying the message")
        }
    }

    internal suspend fun handleExpectations(call: ApplicationCall) {
        try {
            val expectations =
                call.receiveNullable<List<Expectation>>() ?: throw CannotTransformContentToTypeException(typeOf<List<Expectation>>())
            expectations.forEach {
                logMock("Received expectation for topic: ${it.topic} with message count :${it.count}")
            }
            // The whole received list is handed to the mock in one call.
            mock.setExpectations(expectations)
            call.respond("Expectations saved successfully")
        } catch (e: ContractException) {
            logMock(exceptionCauseMessage(e))
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(exceptionCauseMessage(e))
        } catch (e: CannotTransformContentToTypeException) {
            logMock(INVALID_CONTENT_TYPE_MESSAGE)
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(INVALID_CONTENT_TYPE_MESSAGE)
        } catch (e: BadRequestException) {
            val logMessage = "Bad request received. $INVALID_ARRAY_PAYLOAD_MESSAGE"
            logMock(logMessage)
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(INVALID_ARRAY_PAYLOAD_MESSAGE)
        } catch (e: Throwable) {
            logMock(exceptionCauseMessage(e) + "\n\n" + e.stackTraceToString())
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond("An error occurred while saving the expectations")
        }
    }

    /**
     * No request body is read here, so both the POST and the GET verification routes can share
     * this handler.
     */
    internal suspend fun handleVerify(call: ApplicationCall) {
        try {
            val result = mock.verifyExpectations()
            call.respond(result)
        } catch (e: Throwable) {
            logMock(exceptionCauseMessage(e) + "\n\n" + e.stackTraceToString())
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond("An error occurred while verifying expectation")
        }
    }

    /**
     * These texts are returned as response bodies and also written to the mock log.
     */
    companion object {
        private const val INVALID_PAYLOAD_MESSAGE =
            "The payload should be a json with two fields: topic, value"
        private const val INVALID_ARRAY_PAYLOAD_MESSAGE =
            "The payload should be a json array of an object with two fields: topic(string) and count(int)"
        private const val INVALID_CONTENT_TYPE_MESSAGE =
            "Bad request received. Check if Content-Type header is set as application/json"
    }
}

/**
 * Implementing the function type lets this object be passed directly as the configuration block of
 * install(ContentNegotiation).
 */
object JacksonContentNegotiation : (ContentNegotiationConfig) -> Unit {
    override fun invoke(config: ContentNegotiationConfig) {
        config.jackson()
    }
}

/**
 * Each route hands its call context to an internal handler on the given ApiServer.
 */
class ApiServerRoutes(private val server: ApiServer) : (Routing) -> Unit {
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
        // This GET path and the POST path above lead to the same verification handler and return
        // the same result.
        routing.get("/_expectations/verification_status") {
            server.handleVerify(context)
        }
    }
}
