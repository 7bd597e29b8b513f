/*
 * Groups a specification name, example name and description as read-only values.
 */
package io.ralraro.kafka.example

class ContractTestNames(
    val specificationName: String,
    val exampleName: String,
    val description: String
)
