// Small working replacement of the maker's async core (io.ralraro.async.core), written from its callers in 002.
package io.ralraro.async.core.internal.execution.operation

typealias Operation = io.ralraro.async.core.internal.operation.model.Operation

// What a contract test does: send a message for one operation and, if given, receive one for the other.
class OperationExchange(private val send: Operation, private val receive: Operation?) {
    fun sendOperation(): Operation = send

    fun receiveOperation(): Operation? = receive

    fun topics(): List<String> = listOfNotNull(send.topic(), receive?.topic())
}
