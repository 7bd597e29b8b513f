/*
 * Runs a Ktor HTTP server on Netty that lets clients control and query an EmbeddedKafka mock, with
 * Jackson turning JSON bodies into objects. Each route in ApiServerV3Routes hands its call to one
 * handler method on the server, and that handler calls kafkaMock. Clients set expectations and
 * topics to skip through postExpectations, check single messages through postVerifications, and
 * read the overall result through verifyExpectations. Each handler logs failures to stdout and
 * answers with a plain-text body and a 400 or 500 status. The engine is built when the object is
 * constructed, but it only serves requests after start().
 */
package io.ralraro.kafka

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
import io.ktor.server.plugins.contentnegotiation.ContentNegotiationConfig
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.kafka.message.KafkaMessage
import io.ralraro.kafka.async.scenarios.contracts.EmbeddedKafka
import kotlin.reflect.typeOf

class ApiServerV3(val kafkaMock: EmbeddedKafka, private val port: Int = 9999) {
    /**
     * The engine is built here but not started; start() and stop() drive it, and the routes get
     * this instance so their handlers act on the same kafkaMock.
     */
    private val engine = embeddedServer(Netty, port = port) {
        install(ContentNegotiation, JacksonContentNegotiation)
        routing(ApiServerV3Routes(this@ApiServerV3))
    }

    fun start() {
        println("Starting api server on port:" + port)
        engine.start()
    }

    fun stop() {
        println("Stopping api server...")
        engine.stop()
    }

    internal suspend fun postVerifications(call: ApplicationCall) {
        try {
            // A body that parses to null is rethrown as the content-type error, so it gets the
            // same 400 reply as a body that cannot be converted at all.
            val message = call.receiveNullable<KafkaMessage>() ?: throw CannotTransformContentToTypeException(typeOf<KafkaMessage>())
            // The boolean result is wrapped in Response so Jackson sends it back as a JSON object.
            call.respond(Response(kafkaMock.isExpectedMessage(message)))
        } catch (e: CannotTransformContentToTypeException) {
            println("Bad request received. Check if Content-Type header is set as application/json")
            // The status is set before respond so the text body goes out with 400 and not the
            // default 200.
            call.response.status(HttpStatusCode.BadRequest)
            call.respond("Bad request received. Check if Content-Type header is set as application/json")
        } catch (e: BadRequestException) {
            println("Bad request received. The payload should be a json with two fields: topic, value")
            call.response.status(HttpStatusCode.BadRequest)
            call.respond("The payload should be a json with two fields: topic, value")
        } catch (e: Throwable) {
            println(exceptionCauseMessage(e) + "\n\n" + e.stackTraceToString())
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond("An error occurred while verifying the message")
        }
    }

    internal suspend fun postExpectations(call: ApplicationCall) {
        try {
            val request = call.receiveNullable<ExpectationsRequest>() ?: throw CannotTransformContentToTypeException(typeOf<ExpectationsRequest>())
            request.expectations.forEach {
                println("Received expectation for topic: ${it.topic} with message count :${it.count}")
            }
            // Expectations are stored first, so the excluded topics are only set if
            // setExpectations did not throw.
            kafkaMock.setExpectations(request.expectations)
            kafkaMock.setExcludedTopics(request.topicsToIgnore)
            call.respond("Expectations saved successfully")
        } catch (e: ContractException) {
            println(exceptionCauseMessage(e))
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(exceptionCauseMessage(e))
        } catch (e: CannotTransformContentToTypeException) {
            println("Bad request received. Check if Content-Type header is set as application/json")
            call.response.status(HttpStatusCode.BadRequest)
            call.respond("Bad request received. Check if Content-Type header is set as application/json")
        } catch (e: BadRequestException) {
            println("""Bad request received. The payload be in the format: { "expectations": [ { "topic": <topic>, "count": <count> } ], "ignoreTopics": [ <topicToBeIgnored> ] }""")
            call.response.status(HttpStatusCode.BadRequest)
            call.respond("""The payload be in the format: { "expectations": [ { "topic": <topic>, "count": <count> } ], "ignoreTopics": [ <topicToBeIgnored> ] }""")
        } catch (e: Throwable) {
            println(exceptionCauseMessage(e) + "\n\n" + e.stackTraceToString())
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond("An error occurred while saving the expectations")
        }
    }

    internal suspend fun verifyExpectations(call: ApplicationCall) {
        try {
            val result = kafkaMock.verifyExpectations()
            // Whatever kafkaMock.verifyExpectations returns is sent as the response body through
            // Jackson.
            call.respond(result)
        } catch (e: Throwable) {
            println(exceptionCauseMessage(e) + "\n\n" + e.stackTraceToString())
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond("An error occurred while verifying expectation")
        }
    }

    companion object
}

/**
 * Passed to install as the ContentNegotiation setup, so every route reads and writes JSON through
 * Jackson.
 */
internal object JacksonContentNegotiation : (ContentNegotiationConfig) -> Unit {
    override fun invoke(config: ContentNegotiationConfig) {
        config.jackson()
    }
}

internal class ApiServerV3Routes(private val apiServer: ApiServerV3) : (Routing) -> Unit {
    override fun invoke(routing: Routing) {
        routing.post("/_verifications") { apiServer.postVerifications(call) }
        routing.post("/_expectations") { apiServer.postExpectations(call) }
        // This POST route and the GET route below call the same handler, so both return the same
        // verification result.
        routing.post("/_expectations/verifications") { apiServer.verifyExpectations(call) }
        routing.get("/_expectations/verification_status") { apiServer.verifyExpectations(call) }
    }
}
