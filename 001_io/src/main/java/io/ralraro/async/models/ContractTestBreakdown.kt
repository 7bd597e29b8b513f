/*
 * Groups an example's optional request breakdown with its optional reply breakdowns.
 */
package io.ralraro.async.models

data class ContractTestBreakdown(
    val specificationName: String,
    val exampleName: String,
    val request: MessageBreakdown? = null,
    val replies: List<MessageBreakdown>? = null
)
