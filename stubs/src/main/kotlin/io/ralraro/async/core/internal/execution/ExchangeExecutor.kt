// Small working replacement of the maker's async core (io.ralraro.async.core), written from its callers in 002.
package io.ralraro.async.core.internal.execution

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.internal.execution.operation.OperationExchange
import io.ralraro.async.core.internal.message.Message
import io.ralraro.core.Result

abstract class ExchangeExecutor {
    abstract fun operationExchange(): OperationExchange

    open fun tag(): ExecutionMode = ExecutionMode.TEST
}

class ExecutionResult(val message: Message? = null, val result: Result, val exchange: OperationExchange)
