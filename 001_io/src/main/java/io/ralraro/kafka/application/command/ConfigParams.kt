/*
 * Root of the configuration file. A missing kafka key gives the default KafkaConfigParams.
 */
package io.ralraro.kafka.application.command

import io.ralraro.kafka.command.KafkaConfigParams
import kotlinx.serialization.Serializable

@Serializable
data class ConfigParams(val kafka: KafkaConfigParams = KafkaConfigParams())
