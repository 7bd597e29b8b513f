// Small working replacement of the maker's async core (io.ralraro.async.core), written from its callers in 002.
package io.ralraro.async.core.internal.operation.model

// An operation the application receives (the request) and, if the spec gives one, its reply.
class OperationPair(private val request: Operation, private val reply: Operation?) {
    fun operation(): Operation = request

    fun request(): Operation = request

    fun reply(): Operation? = reply

    companion object {
        fun requestTopics(pairs: List<OperationPair>): Set<String> = pairs.map { it.request.topic() }.toSet()

        fun replyTopics(pairs: List<OperationPair>): Set<String> = pairs.mapNotNull { it.reply?.topic() }.toSet()

        fun allTopics(pairs: List<OperationPair>): Set<String> = requestTopics(pairs) + replyTopics(pairs)
    }
}
