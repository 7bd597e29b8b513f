// Small working replacement of the maker's async core (io.ralraro.async.core), written from its callers in 002.
package io.ralraro.async.core.internal.spec

import io.ralraro.async.core.internal.operation.model.OperationPair
import io.ralraro.core.Resolver

// The contract of one specification: its request/reply operation pairs and the resolver of its schemas.
class Subscription(
    private val specification: AsyncSpecification,
    private val operations: List<OperationPair>,
    private val resolver: Resolver
) {
    fun operations(): List<OperationPair> = operations

    fun specification(): AsyncSpecification = specification

    fun serverSpecification(): AsyncSpecification = specification

    fun resolver(): Resolver = resolver
}
