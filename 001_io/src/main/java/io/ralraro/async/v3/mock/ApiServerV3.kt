/*
 * Runs an HTTP control API on an embedded Netty server in front of a KafkaMockV3 instance. Clients
 * can post a message to check whether it was received, post a list of expectations to store, and
 * ask for expectations to be verified. ApiServerV3Routes maps four paths onto the three handler
 * methods. Each handler reads its JSON body through the installed content negotiation, passes the
 * work to kafkaMock, and turns failures into plain-text 400 or 500 replies. The engine is built
 * when the object is constructed but only listens once start() is called, and stop() shuts it
 * down.
 */
package io.ralraro.async.v3.mock

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.util.reflect.typeInfo
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.Utilities
import io.ralraro.kafka.message.KafkaMessage
import io.ralraro.kafka.mock.api.JacksonContentNegotiation
import io.ralraro.kafka.mock.api.Response
import io.ralraro.kafka.mock.model.Expectation

/**
 * The port is used both to bind the engine and in the start-up log line.
 */
class ApiServerV3(val kafkaMock: KafkaMockV3, private val port: Int = 29092) {
    private val server: NettyApplicationEngine = embeddedServer(Netty, port) {
        // Content negotiation must be installed before routing so that receiveNullable can turn
        // JSON bodies into KafkaMessage or List<Expectation>.
        install(ContentNegotiation, JacksonContentNegotiation)
        // Passing this instance lets the routes reach the internal handler methods below.
        routing(ApiServerV3Routes(this@ApiServerV3))
    }

    fun start() {
        println("Starting api server on port:" + port)
        server.start()
    }

    fun stop() {
        println("Stopping api server...")
        server.stop()
    }

    /**
     * Reads one KafkaMessage and replies with a Response wrapping the result of
     * kafkaMock.checkIfMessageReceived. The specific exceptions are caught before the Throwable
     * fallback.
     */
    internal suspend fun postVerifications(call: ApplicationCall) {
        try {
            val content: KafkaMessage? = call.receiveNullable()
            // A null body is rethrown as a conversion failure, so it gets the same Content-Type
            // hint as a body that could not be converted.
            if (content == null)
                throw CannotTransformContentToTypeException(typeInfo<KafkaMessage>().kotlinType!!)

            call.respond(Response(kafkaMock.checkIfMessageReceived(content)))
        } catch (e: CannotTransformContentToTypeException) {
            println("Bad request received. Check if Content-Type header is set as application/json")
            call.respond(
                HttpStatusCode.BadRequest,
                "Bad request received. Check if Content-Type header is set as application/json"
            )
        } catch (e: BadRequestException) {
            println("Bad request received. The payload should be a json with two fields: topic, value")
            call.respond(
                HttpStatusCode.BadRequest,
                "The payload should be a json with two fields: topic, value"
            )
        } catch (e: Throwable) {
            println(Utilities.exceptionCauseMessage(e) + "\n\n" + e.stackTraceToString())
            call.respond(
                HttpStatusCode.InternalServerError,
                "An error occurred while verifying the message"
            )
        }
    }

    /**
     * Reads a JSON array of expectations, logs each one, and passes the whole list to
     * kafkaMock.setExpectations.
     */
    internal suspend fun postExpectations(call: ApplicationCall) {
        try {
            val expectations: List<Expectation>? = call.receiveNullable()
            if (expectations == null)
                throw CannotTransformContentToTypeException(typeInfo<List<Expectation>>().kotlinType!!)
            expectations.forEach { expectation ->
                println("Received expectation for topic: ${expectation.topic} with message count :${expectation.count}")
            }
            kafkaMock.setExpectations(expectations)
            call.respond("Expectations saved successfully")
        } catch (e: ContractException) {
            println(Utilities.exceptionCauseMessage(e))
            call.respond(HttpStatusCode.BadRequest, Utilities.exceptionCauseMessage(e))
        } catch (e: CannotTransformContentToTypeException) {
            println("Bad request received. Check if Content-Type header is set as application/json")
            call.respond(
                HttpStatusCode.BadRequest,
                "Bad request received. Check if Content-Type header is set as application/json"
            )
        } catch (e: BadRequestException) {
            println("Bad request received. The payload should be a json array of an object with two fields: topic(string) and count(int)")
            call.respond(
                HttpStatusCode.BadRequest,
                "The payload should be a json array of an object with two fields: topic(string) and count(int)"
            )
        } catch (e: Throwable) {
            println(Utilities.exceptionCauseMessage(e) + "\n\n" + e.stackTraceToString())
            call.respond(
                HttpStatusCode.InternalServerError,
                "An error occurred while saving the expectations"
            )
        }
    }

    /**
     * Reads no request body and replies with whatever kafkaMock.verifyExpectations returns. That
     * value is serialized through content negotiation, so only the 500 path can fail here.
     */
    internal suspend fun verifyExpectations(call: ApplicationCall) {
        try {
            call.respond(kafkaMock.verifyExpectations())
        } catch (e: Throwable) {
            println(Utilities.exceptionCauseMessage(e) + "\n\n" + e.stackTraceToString())
            call.respond(
                HttpStatusCode.InternalServerError,
                "An error occurred while verifying expectation"
            )
        }
    }

    companion object
}

/**
 * Implements the function type that routing() expects, so an instance can be passed to it
 * directly. Each route hands its call to the matching server method.
 */
internal class ApiServerV3Routes(private val apiServer: ApiServerV3) : (Routing) -> Unit {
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

        // The GET route runs the same handler as the POST route above, so verification status can
        // be fetched with either method.
        it.get("/_expectations/verification_status") {
            apiServer.verifyExpectations(call)
        }
    }
}
