package io.ralraro.kafka.channel

class ChannelDefinition(
    val patterns: MessagePatterns,
    val tags: List<String>,
    val channelName: String = "",
    val description: String
)
