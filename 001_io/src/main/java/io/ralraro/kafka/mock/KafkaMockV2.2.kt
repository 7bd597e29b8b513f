package io.ralraro.kafka.mock

import io.ralraro.kafka.mock.patterns.ChannelPattern

fun identifyUnrecognizedTopics(
    currentTopics: List<String>,
    specTopics: List<Map<String, ChannelPattern?>>
): Set<String> {
    val flattenTopics = specTopics.flatMap { topicMap -> topicMap.keys }
    return (currentTopics.toSet() - flattenTopics.toSet())
}

const val EXTENDED_SCHEMA = "EXTENDED_SCHEMA"

fun containsHeaders(kafkaMessage: KafkaMessage, headers: Map<String, String>): Boolean {
    return headers.all {
        kafkaMessage.headers[it.key] == it.value
    }
}
