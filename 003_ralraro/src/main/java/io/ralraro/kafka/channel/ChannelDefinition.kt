/*
 * Holds a channel's message patterns, tags, operation id and description.
 */
package io.ralraro.kafka.channel

/**
 * Only operationId may be omitted; it then defaults to an empty string.
 */
class ChannelDefinition(
    val patterns: MessagePatterns,
    val tags: List<String>,
    val operationId: String = "",
    val description: String
)
