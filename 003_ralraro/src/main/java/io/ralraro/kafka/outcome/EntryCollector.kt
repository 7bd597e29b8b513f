package io.ralraro.kafka.outcome

import io.ralraro.kafka.message.EmbeddedKafkaMock

// Valid and invalid messages together, ordered by offset.
internal fun sortEntries(mock: EmbeddedKafkaMock): List<EntryWrapper> {
    val invalidMessages = mock.invalidMessages.map { EntryWrapper(it) }
    val validMessages = mock.validMessages.map { EntryWrapper(it) }
    return (validMessages + invalidMessages).sortedBy { it.message.offset }
}
