package io.ralraro.kafka.example

data class Duration(val elapsed: Long) {
    constructor(start: Long, end: Long) : this(end-start)
    fun formatSeconds(): String {
        // milliseconds padded to three digits so that 1005 ms reads as 1.005
        return "${elapsed / 1000}.${(elapsed % 1000).toString().padStart(3, '0')}"
    }
}
