// Small working replacement of the maker's core logging (io.ralraro.core.log), written from its callers.
package io.ralraro.core.log

import io.ralraro.core.utilities.exceptionCauseMessage

interface LogPrinter {
    fun print(message: String)
}

object ConsolePrinter : LogPrinter {
    override fun print(message: String) {
        println(message)
    }
}

class CompositePrinter(private val printers: List<LogPrinter> = listOf(ConsolePrinter)) : LogPrinter {
    override fun print(message: String) {
        printers.forEach { it.print(message) }
    }
}

interface LogStrategy {
    val printer: CompositePrinter

    fun log(message: String) = printer.print(message)
    fun log(e: Throwable) = printer.print(exceptionCauseMessage(e))
    fun log(e: Throwable, message: String) = printer.print(message + System.lineSeparator() + exceptionCauseMessage(e))
    fun debug(message: String)
}

class Verbose(override val printer: CompositePrinter = CompositePrinter()) : LogStrategy {
    override fun debug(message: String) = printer.print(message)
}

class NonVerbose(override val printer: CompositePrinter = CompositePrinter()) : LogStrategy {
    override fun debug(message: String) {}
}

var logger: LogStrategy = NonVerbose(CompositePrinter(listOf(ConsolePrinter)))

fun consoleLog(message: String) = logger.log(message)

fun consoleLog(e: Throwable) = logger.log(e)
