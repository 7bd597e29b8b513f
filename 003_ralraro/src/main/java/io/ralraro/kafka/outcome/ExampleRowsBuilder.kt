package io.ralraro.kafka.outcome

const val workflowFilePathKey = "WORKFLOW_FILEPATH"
const val prefixParametersKey = "PREFIX_PARAMETERS"

fun toRows(parameters: Map<String, List<String>>): List<Map<String, String>> {
    if (parameters.isEmpty()) {
        return emptyList()
    }
    
    // The first parameter's value count determines the number of rows
    val maxSize = parameters.values.first().size
    
    return (0 until maxSize).map { index ->
        parameters.mapValues { (_, values) ->
            values[index]
        }
    }
}
