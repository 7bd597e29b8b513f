package io.ralraro.kafka.application.command

import picocli.CommandLine

fun main(args: Array<String>) {
    CommandLine(RalraroKafkaCommand()).execute(*args)
}
