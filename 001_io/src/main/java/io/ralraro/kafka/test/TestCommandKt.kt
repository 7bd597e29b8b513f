@file:JvmName("TestCommandKt")

package io.ralraro.kafka.test

const val WORKFLOW_FILEPATH = "WORKFLOW_FILEPATH"
const val PREFIX_PARAMETERS = "PREFIX_PARAMETERS"

fun transformParametersMapToList(channelParameters: Map<String, List<String>>): List<Map<String, String>> {
    if(channelParameters.isEmpty())
        return emptyList()

    val numberOfContractRows = channelParameters.values.first().size
    return (0 until numberOfContractRows).map { row ->
        val tableRow = mutableMapOf<String, String>()
        for((key, values) in channelParameters) {
            tableRow[key] = values[row]
        }
        tableRow
    }
}
