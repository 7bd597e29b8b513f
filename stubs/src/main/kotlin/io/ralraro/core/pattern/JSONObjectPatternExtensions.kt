// Small working replacement of the maker's core library (io.ralraro.core.pattern), written from its callers: the
// extension forms of toJSONObjectPattern and parsedJSONObject, which the parts call beside the plain functions.
@file:JvmName("JSONObjectPatternExtensions")

package io.ralraro.core.pattern

import io.ralraro.core.value.JSONObjectValue

fun Map<String, Pattern>.toJSONObjectPattern(): JSONObjectPattern = toJSONObjectPattern(this)

fun String.parsedJSONObject(): JSONObjectValue = parsedJSONObject(this)
