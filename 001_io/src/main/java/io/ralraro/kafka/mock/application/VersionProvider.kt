/*
 * Supplies picocli's version text by reading the "version" key from the version.properties
 * resource on the classpath.
 */
package io.ralraro.kafka.mock.application

import picocli.CommandLine
import java.util.Properties

class VersionProvider : CommandLine.IVersionProvider {
    override fun getVersion(): Array<String> {
        val properties = Properties()

        // The use block closes the resource stream once the properties have been loaded.
        RalraroKafkaStubCommand::class.java.classLoader.getResourceAsStream("version.properties").use {
            properties.load(it)
        }

        return arrayOf(properties.getProperty("version"))
    }
}
