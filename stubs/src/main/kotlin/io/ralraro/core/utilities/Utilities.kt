// Small working replacement of the maker's core utilities (io.ralraro.core.utilities), written from its callers.
package io.ralraro.core.utilities

import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import kotlin.system.exitProcess

fun exceptionCauseMessage(e: Throwable): String =
    generateSequence(e) { it.cause }
        .map { (it as? ContractException)?.errorMessage ?: it.message ?: it.javaClass.name }.joinToString(System.lineSeparator())

fun readEnvVarOrProperty(envVarName: String, propertyName: String): String? =
    System.getenv(envVarName) ?: System.getProperty(propertyName)

fun exitWithMessage(message: String): Nothing {
    println(message)
    exitProcess(1)
}

object Utilities {
    fun exceptionCauseMessage(e: Throwable): String = io.ralraro.core.utilities.exceptionCauseMessage(e)

    fun readEnvVarOrProperty(envVarName: String, propertyName: String): String? =
        io.ralraro.core.utilities.readEnvVarOrProperty(envVarName, propertyName)
}

object Flags {
    fun getStringValue(name: String): String? = System.getProperty(name) ?: System.getenv(name)
}

object SystemExit {
    fun exitWith(code: Int): Nothing = exitProcess(code)
}

class UncaughtExceptionHandler : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, e: Throwable) {
        logger.log(e, "Uncaught exception in thread ${thread.name}")
    }
}
