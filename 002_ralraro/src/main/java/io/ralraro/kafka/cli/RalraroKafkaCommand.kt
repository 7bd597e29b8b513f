/*
 * Defines the root ralraro-kafka command line, where picocli routes arguments to the test or
 * virtualize subcommand and the root command itself returns exit code 0.
 */
package io.ralraro.kafka.cli

import io.ralraro.core.log.CompositePrinter
import io.ralraro.core.log.ConsolePrinter
import io.ralraro.core.log.NonVerbose
import io.ralraro.core.log.Verbose
import io.ralraro.core.log.setLogger
import io.ralraro.kafka.cli.command.TestCommand
import io.ralraro.kafka.cli.command.VersionProvider
import io.ralraro.kafka.cli.command.VirtualizeCommand

import java.util.concurrent.Callable

import picocli.CommandLine

/**
 * INHERIT scope copies the standard --help and --version options onto every subcommand.
 */
@CommandLine.Command(
    name = "ralraro-kafka",
    subcommands = [TestCommand::class, VirtualizeCommand::class],
    versionProvider = VersionProvider::class,
    mixinStandardHelpOptions = true,
    scope = CommandLine.ScopeType.INHERIT
)
class RalraroKafkaCommand : Callable<Int> {
    companion object {
        /**
         * Both branches print only to the console; the flag just chooses Verbose over NonVerbose.
         */
        fun configureLogging(verbose: Boolean) {
            setLogger(if (verbose) Verbose(CompositePrinter(listOf(ConsolePrinter))) else NonVerbose(CompositePrinter(listOf(ConsolePrinter))))
        }
    }

    fun run(): Int {
        return 0
    }

    override fun call(): Int {
        return run()
    }
}
