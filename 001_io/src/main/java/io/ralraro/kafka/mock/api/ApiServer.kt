/*
 * Runs an embedded Netty HTTP server that lets clients control a Kafka mock: registering expected
 * message counts per topic, asking whether a given message was received, and reading the
 * expectation verification result. ApiServer builds the engine at construction with Jackson
 * content negotiation and the route table from ApiServerRoutes, whose routes call ApiServer's
 * ApplicationCall extension handlers inside with(apiServer). Each handler delegates to KafkaMockV2
 * and turns its outcome or failure into an HTTP response, logging errors with the mock tag. The
 * engine serves requests only between start and stop.
 */
package io.ralraro.kafka.mock.api

import io.ktor.http.HttpStatusCode
import io.ktor.serialization.jackson.jackson
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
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
import io.ralraro.async.utils.consoleLogWithMockTag
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.Utilities
import io.ralraro.kafka.message.KafkaMessage
import io.ralraro.kafka.mock.KafkaMockV2
import io.ralraro.kafka.mock.model.Expectation
import kotlin.reflect.typeOf

/**
 * The port defaults to 29092; the engine is built when the object is constructed, but nothing
 * listens until start is called.
 */
class ApiServer(val kafkaMock: KafkaMockV2, private val port: Int = 29092) {
    companion object

    /**
     * Passing this@ApiServer to the routes gives them access to kafkaMock and to the handler
     * extensions declared in this class.
     */
    private val engine: NettyApplicationEngine =
        embeddedServer(Netty, port) {
            install(ContentNegotiation, JacksonContentNegotiation)
            routing(ApiServerRoutes(this@ApiServer))
        }

    fun start() {
        consoleLogWithMockTag("Starting api server on port:$port")
        engine.start()
    }

    fun stop() {
        consoleLogWithMockTag("Stopping api server...")
        engine.stop()
    }

    /**
     * Reads a KafkaMessage from the JSON body and responds with a Response wrapping whatever
     * checkIfMessageReceived returns, serialized by Jackson.
     */
    suspend fun ApplicationCall.postVerifications() {
        // A null body is rethrown as CannotTransformContentToTypeException so it gets the same 400
        // reply as content that could not be converted.
        try {
            val message =
                receiveNullable<KafkaMessage>()
                    ?: throw CannotTransformContentToTypeException(typeOf<KafkaMessage>())

            respond(Response(kafkaMock.checkIfMessageReceived(message)))
        } catch (e: CannotTransformContentToTypeException) {
            consoleLogWithMockTag("Bad request received. Check if Content-Type header is set as application/json")
            response.status(HttpStatusCode.BadRequest)
            respond("Bad request received. Check if Content-Type header is set as application/json")
        } catch (e: BadRequestException) {
            consoleLogWithMockTag("Bad request received. The payload should be a json with two fields: topic, value")
            response.status(HttpStatusCode.BadRequest)
            respond("The payload should be a json with two fields: topic, value")
        } catch (e: Throwable) {
            consoleLogWithMockTag(Utilities.exceptionCauseMessage(e) + "\n\n" + e.stackTraceToString())
            response.status(HttpStatusCode.InternalServerError)
            respond("An error occurred while verifying the message")
        }
    }

    /**
     * Parses a JSON array of Expectation, logs each item's topic and count, then hands the whole
     * list to setExpectations; an empty array logs nothing and still passes an empty list on.
     */
    suspend fun ApplicationCall.postExpectations() {
        try {
            val expectation =
                receiveNullable<List<Expectation>>()
                    ?: throw CannotTransformContentToTypeException(typeOf<List<Expectation>>())

            for (expectationItem in expectation) {
                consoleLogWithMockTag("Received expectation for topic: ${expectationItem.topic} with message count :${expectationItem.count}")
            }

            kafkaMock.setExpectations(expectation)

            respond("Expectations saved successfully")
        } catch (e: ContractException) {
            consoleLogWithMockTag(Utilities.exceptionCauseMessage(e))
            response.status(HttpStatusCode.BadRequest)
            respond(Utilities.exceptionCauseMessage(e))
        } catch (e: CannotTransformContentToTypeException) {
            consoleLogWithMockTag("Bad request received. Check if Content-Type header is set as application/json")
            response.status(HttpStatusCode.BadRequest)
            respond("Bad request received. Check if Content-Type header is set as application/json")
        } catch (e: BadRequestException) {
            consoleLogWithMockTag("Bad request received. The payload should be a json array of an object with two fields: topic(string) and count(int)")
            response.status(HttpStatusCode.BadRequest)
            respond("The payload should be a json array of an object with two fields: topic(string) and count(int)")
        } catch (e: Throwable) {
            consoleLogWithMockTag(Utilities.exceptionCauseMessage(e) + "\n\n" + e.stackTraceToString())
            response.status(HttpStatusCode.InternalServerError)
            respond("An error occurred while saving the expectations")
        }
    }

    /**
     * Responds with whatever verifyExpectations returns; every failure there becomes a 500, with
     * no separate 400 case.
     */
    suspend fun ApplicationCall.verifyExpectations() {
        try {
            val expectationResult = kafkaMock.verifyExpectations()
            respond(expectationResult)
        } catch (e: Throwable) {
            consoleLogWithMockTag(Utilities.exceptionCauseMessage(e) + "\n\n" + e.stackTraceToString())
            response.status(HttpStatusCode.InternalServerError)
            respond("An error occurred while verifying expectation")
        }
    }
}

/**
 * Implemented as an object of function type so it can be passed straight to install as the
 * ContentNegotiation configuration block.
 */
object JacksonContentNegotiation: (ContentNegotiationConfig) -> Unit {
    override fun invoke(config: ContentNegotiationConfig) {
        config.jackson()
    }
}

/**
 * Implemented as a function type so an instance can be passed directly to routing.
 */
class ApiServerRoutes(private val apiServer: ApiServer) : (Routing) -> Unit {
    override fun invoke(it: Routing) {
        it.post("/_verifications") {
            with(apiServer) { call.postVerifications() }
        }

        it.post("/_expectations") {
            with(apiServer) { call.postExpectations() }
        }

        // This POST route and the GET route below both run the same verifyExpectations handler.
        it.post("/_expectations/verifications") {
            with(apiServer) { call.verifyExpectations() }
        }

        it.get("/_expectations/verification_status") {
            with(apiServer) { call.verifyExpectations() }
        }
    }
}
