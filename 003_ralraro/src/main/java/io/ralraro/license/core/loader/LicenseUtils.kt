/*
 * Holds the shared license constants and two helpers: a long-date formatter fixed to the US locale
 * for license messages, and a reader that decodes text under the PUBLIC KEY label and reads it as
 * a binary license3j key.
 */
package io.ralraro.license.core.loader

import java.io.ByteArrayInputStream
import java.security.PublicKey
import java.util.Locale
import javax0.license3j.io.IOFormat
import javax0.license3j.io.KeyPairReader
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

/**
 * A rateLimit equal to this value turns off usage counting entirely.
 */
const val UNLIMITED_RATE = -1
const val PRICING_MESSAGE = "Please visit the https://acme.example/pricing/ page to see the available plans and upgrade."
const val LICENSE_PATH_ENV = "RALRARO_LICENSE_PATH"
const val LICENSE_FILE_NAME = "ralraro-license.txt"
const val TRIAL_LICENSE_FILE_NAME = "ralraro-default-trial-license.txt"


fun createDateFormatter(): DateTimeFormatter =
    DateTimeFormat.longDate().withLocale(Locale.US)

fun parsePublicKey(s: String): PublicKey =
    KeyPairReader(
        ByteArrayInputStream(PemCodec.Codec.decodePem(s, "PUBLIC KEY")!!)
    ).readPublic(IOFormat.BINARY).pair.public
