package io.ralraro.kafka.outcome

const val workflowFilePathKey = "WORKFLOW_FILEPATH"
const val prefixParametersKey = "PREFIX_PARAMETERS"

fun toRows(parameters: Map<String, List<String>>): List<Map<String, String>> {
    // This also guards maxOf, which throws on an empty collection.
    if (parameters.isEmpty()) {
        return emptyList()
    }
    
    // The longest parameter's value count determines the number of rows; shorter ones are left out of the later rows
    val maxSize = parameters.values.maxOf { it.size }
    
    // For {a=[1,2], b=[3]} this gives [{a=1, b=3}, {a=2}].
    return (0 until maxSize).map { index ->
        parameters.filterValues { index < it.size }.mapValues { (_, values) ->
            values[index]
        }
    }
}
