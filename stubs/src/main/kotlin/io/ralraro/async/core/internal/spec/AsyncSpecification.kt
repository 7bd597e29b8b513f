// Small working replacement of the maker's async core (io.ralraro.async.core), written from its callers in 002.
// Reads AsyncAPI 3.0 (operations with action "receive", each with its optional "reply") and 2.x (channels'
// "publish" operations, the messages the application receives; 2.x has no replies) in YAML or JSON.
package io.ralraro.async.core.internal.spec

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.debugLogWithTag
import io.ralraro.async.core.internal.operation.model.Operation
import io.ralraro.async.core.internal.operation.model.OperationPair
import io.ralraro.async.core.internal.operation.model.PayloadFormat
import io.ralraro.async.core.internal.operation.model.Schema
import io.ralraro.async.core.internal.server.Server
import io.ralraro.async.core.internal.server.ServerRegistry
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.Pattern
import java.io.File

class AsyncSpecification(
    private val file: File,
    private val root: JsonNode,
    private val mode: ExecutionMode
) : ServerRegistry {
    private val isVersion3 = root.path("asyncapi").asText().startsWith("3")
    private val schemas = JsonSchemaPatterns(::resolveRef)

    companion object {
        fun fromFile(file: File, mode: ExecutionMode): AsyncSpecification {
            if (!file.exists()) throw ContractException("Specification file '${file.path}' does not exist")
            val root = try {
                ObjectMapper(YAMLFactory()).readTree(file)
            } catch (e: Exception) {
                throw ContractException("Could not parse the specification '${file.path}'", exceptionCause = e)
            }
            if (root == null || !root.has("asyncapi"))
                throw ContractException("'${file.path}' is not an AsyncAPI specification")
            return AsyncSpecification(file, root, mode)
        }
    }

    fun toContract(): Subscription {
        val pairs = if (isVersion3) operationsV3() else operationsV2()
        debugLogWithTag("Loaded ${pairs.size} request operation(s) from ${file.path}", mode)
        val newPatterns = root.path("components").path("schemas").fields().asSequence()
            .associate { (name, schema) -> "($name)" to schemas.toPattern(schema) }
        return Subscription(this, pairs, Resolver(newPatterns = newPatterns))
    }

    override fun serversFor(topic: String, availableServers: Set<String>, availableProtocols: Set<String>): List<Server> {
        val channel = channelsByTopic()[topic]
        val serverNames = channel?.path("servers")?.takeIf { it.isArray && it.size() > 0 }
            ?.map { ref -> ref.path("\$ref").asText(ref.asText()).substringAfterLast("/") }
        return root.path("servers").fields().asSequence()
            .filter { (name, _) -> serverNames == null || name in serverNames }
            .map { (_, server) ->
                val address = server.path(if (isVersion3) "host" else "url").asText().substringAfter("://")
                Server(address, server.path("protocol").asText())
            }
            .filter { server -> availableProtocols.any { it.equals(server.protocol(), ignoreCase = true) } }
            .toList()
    }

    private fun operationsV3(): List<OperationPair> =
        root.path("operations").fields().asSequence()
            .filter { (_, operation) -> operation.path("action").asText() == "receive" }
            .map { (name, operation) ->
                val request = operationOf(name, resolveRef(operation.path("channel")), operation.path("messages"))
                val replyNode = operation.get("reply")?.let { resolveRef(it) }
                val reply = replyNode?.get("channel")?.let {
                    operationOf("$name reply", resolveRef(it), replyNode.path("messages"))
                }
                OperationPair(request, reply)
            }.toList()

    private fun operationsV2(): List<OperationPair> =
        root.path("channels").fields().asSequence()
            .filter { (_, channel) -> channel.has("publish") }
            .map { (topic, channel) ->
                val publish = channel.path("publish")
                val messages = resolveRef(publish.path("message"))
                val messageList = messages.get("oneOf")?.map { resolveRef(it) } ?: listOf(messages)
                OperationPair(operationFor(topic, messageList), null)
            }.toList()

    private fun operationOf(name: String, channel: JsonNode, messageRefs: JsonNode): Operation {
        val topic = channel.path("address").asText(null) ?: channelKey(channel) ?: name
        val messages = if (messageRefs.isArray && messageRefs.size() > 0)
            messageRefs.map { resolveRef(it) }
        else
            channel.path("messages").map { resolveRef(it) }
        return operationFor(topic, messages)
    }

    private fun operationFor(topic: String, messages: List<JsonNode>): Operation {
        val payloads = messages.map { schemas.toPattern(it.path("payload")) }
        val payload: Pattern = payloads.singleOrNull() ?: AnyPattern(payloads)
        val contentType = messages.firstNotNullOfOrNull { it.get("contentType")?.asText() }
            ?: root.path("defaultContentType").asText("application/json")
        val format = if (contentType.contains("json")) PayloadFormat.JSON else PayloadFormat.TEXT
        val examples = messages.flatMap { message -> message.path("examples").toList() }
        val payloadSchema = messages.singleOrNull()?.path("payload") ?: ObjectMapper().valueToTree(messages.map { it.path("payload") })
        return Operation(topic, Schema(payload, format), payloadSchema, examples)
    }

    private fun channelsByTopic(): Map<String, JsonNode> =
        root.path("channels").fields().asSequence().associate { (key, channel) ->
            (if (isVersion3) channel.path("address").asText(key) else key) to channel
        }

    private fun channelKey(channel: JsonNode): String? =
        root.path("channels").fields().asSequence().firstOrNull { it.value === channel }?.key

    // Follows local "\$ref"s ("#/components/messages/Name", "#/channels/x/messages/y").
    private fun resolveRef(node: JsonNode): JsonNode {
        val ref = node.get("\$ref")?.asText() ?: return node
        if (!ref.startsWith("#/")) throw ContractException("Only local references are supported: $ref")
        val target = ref.removePrefix("#/").split("/").fold(root) { current, key ->
            current.path(key.replace("~1", "/").replace("~0", "~"))
        }
        if (target.isMissingNode) throw ContractException("Reference $ref not found in ${file.path}")
        return resolveRef(target)
    }
}
