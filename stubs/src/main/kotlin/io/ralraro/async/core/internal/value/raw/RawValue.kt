// Small working replacement of the maker's async core (io.ralraro.async.core), written from its callers in 002.
package io.ralraro.async.core.internal.value.raw

import io.ralraro.core.value.Value

// A value published as it is (e.g. an Avro record for KafkaAvroSerializer).
class RawValue(private val value: Any) : Value {
    fun rawValue(): Any = value

    override fun toStringLiteral(): String = value.toString()
}
