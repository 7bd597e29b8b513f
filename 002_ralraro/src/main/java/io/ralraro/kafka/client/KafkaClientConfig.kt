/*
 * Builds Kafka producer and consumer Properties once, at construction, from the bootstrap servers,
 * execution mode and an optional schema registry URL. The producer's value serializer depends on
 * the registry, while consumers always read string keys and raw byte values.
 */
package io.ralraro.kafka.client

import io.confluent.kafka.serializers.KafkaAvroSerializer
import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.constants.SchemaRegistryKind
import io.ralraro.async.core.constants.read
import java.util.Properties
import java.util.UUID
import org.apache.kafka.common.serialization.ByteArrayDeserializer
import org.apache.kafka.common.serialization.ByteArraySerializer
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.kafka.common.serialization.StringSerializer

class KafkaClientConfig(
    private val bootstrapServers: String,
    private val executionMode: ExecutionMode, // Only for client id / group id formatting
    private val schemaRegistryUrl: String = read("SCHEMA_REGISTRY_URL")
) {
    companion object {
        private const val SCHEMA_REGISTRY_URL_PROPERTY = "schema.registry.url"
    }

    val producerProperties: Properties

    val consumerProperties: Properties

    init {
        // A blank registry URL selects byte arrays without consulting the registry kind. Otherwise
        // the kind picks Avro or byte arrays.
        val valueSerializer = when {
            schemaRegistryUrl.isBlank() -> ByteArraySerializer::class.qualifiedName
            else -> when (SchemaRegistryKind.fromEnvOrProperty()) {
                SchemaRegistryKind.CONFLUENT -> KafkaAvroSerializer::class.qualifiedName
                SchemaRegistryKind.DEFAULT -> ByteArraySerializer::class.qualifiedName
            }
        }
        producerProperties = Properties().apply {
            put("bootstrap.servers", bootstrapServers)
            put("key.serializer", StringSerializer::class.qualifiedName)
            put("value.serializer", valueSerializer)
            // With a blank URL the registry property is left absent rather than set empty.
            if (schemaRegistryUrl.isNotBlank()) put(SCHEMA_REGISTRY_URL_PROPERTY, schemaRegistryUrl)
        }

        consumerProperties = Properties().apply {
            put("key.deserializer", StringDeserializer::class.qualifiedName)
            put("value.deserializer", ByteArrayDeserializer::class.qualifiedName)
            put("bootstrap.servers", bootstrapServers)
            // The random UUID gives every instance its own consumer group. With "latest" offsets,
            // a new instance sees only records produced after it joins.
            put("group.id", "ralraro-${executionMode.name}-groupId-${UUID.randomUUID()}")
            put("enable.auto.commit", "true")
            put("auto.offset.reset", "latest")
            // Unlike the group id, this has no random part, so instances with the same mode share
            // it.
            put("client.id", "ralraro-${executionMode.name}-clientId")
        }
    }
}
