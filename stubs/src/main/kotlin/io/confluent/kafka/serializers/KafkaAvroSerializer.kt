// Stand-in for Confluent's KafkaAvroSerializer, which Maven Central doesn't serve; written from its one caller
// (002's KafkaClientConfig names it as the producer's value serializer when a Confluent schema registry is used).
// It registers the value's Avro schema under "<topic>-value" through the registry's REST API and writes the
// Confluent wire format: magic byte 0, the 4-byte schema id, then the Avro binary.
package io.confluent.kafka.serializers

import com.fasterxml.jackson.databind.ObjectMapper
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.ByteBuffer
import org.apache.avro.Schema
import org.apache.avro.generic.GenericContainer
import org.apache.avro.generic.GenericDatumWriter
import org.apache.avro.io.EncoderFactory
import org.apache.kafka.common.errors.SerializationException
import org.apache.kafka.common.serialization.Serializer

class KafkaAvroSerializer : Serializer<Any> {
    private var registryUrl: String = ""
    private var subjectSuffix: String = "-value"
    private val schemaIds = mutableMapOf<Pair<String, Schema>, Int>()
    private val httpClient = HttpClient.newHttpClient()
    private val objectMapper = ObjectMapper()

    override fun configure(configs: Map<String, *>, isKey: Boolean) {
        // This stub uses only the first of several registry URLs and leaves the URL empty when
        // schema.registry.url is missing. Confluent's serializer instead fails over between the
        // listed URLs and refuses to configure without that setting.
        registryUrl = configs["schema.registry.url"]?.toString()?.split(",")?.first()?.trim()?.trimEnd('/') ?: ""
        subjectSuffix = if (isKey) "-key" else "-value"
    }

    override fun serialize(topic: String, data: Any?): ByteArray? {
        if (data == null) return null

        val schema = schemaOf(data)
        val subject = topic + subjectSuffix
        // This stub always registers on first use and ignores settings such as
        // auto.register.schemas or a subject name strategy, which Confluent's serializer honours.
        val schemaId = schemaIds.getOrPut(subject to schema) { register(subject, schema) }

        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).apply {
            writeByte(0)
            writeInt(schemaId)
        }
        if (data is ByteArray) {
            bytes.write(data)
        } else {
            val encoder = EncoderFactory.get().directBinaryEncoder(bytes, null)
            GenericDatumWriter<Any>(schema).write(data, encoder)
            encoder.flush()
        }
        return bytes.toByteArray()
    }

    private fun schemaOf(data: Any): Schema = when (data) {
        is GenericContainer -> data.schema
        is ByteArray, is ByteBuffer -> Schema.create(Schema.Type.BYTES)
        is CharSequence -> Schema.create(Schema.Type.STRING)
        is Int -> Schema.create(Schema.Type.INT)
        is Long -> Schema.create(Schema.Type.LONG)
        is Float -> Schema.create(Schema.Type.FLOAT)
        is Double -> Schema.create(Schema.Type.DOUBLE)
        is Boolean -> Schema.create(Schema.Type.BOOLEAN)
        else -> throw SerializationException("Unsupported Avro value of type ${data.javaClass.name}")
    }

    private fun register(subject: String, schema: Schema): Int {
        val body = objectMapper.writeValueAsString(mapOf("schema" to schema.toString()))
        val request = HttpRequest.newBuilder(URI.create("$registryUrl/subjects/$subject/versions"))
            .header("Content-Type", "application/vnd.schemaregistry.v1+json")
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .build()
        val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() !in 200..299)
            throw SerializationException("Could not register the schema of subject $subject at $registryUrl: ${response.statusCode()} ${response.body()}")
        return objectMapper.readTree(response.body()).path("id").asInt()
    }
}
