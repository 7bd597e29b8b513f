package io.ralraro.kafka.overlay

import io.ralraro.license.core.LicenseException
import java.security.PublicKey

// The public key that licence files are verified with. The vendor's key is not part of this project and none is
// made here, so no licence can be verified: every check refuses, as it does when no valid licence is found.
object EnvironmentConfig {
    fun license(): PublicKey =
        throw LicenseException("Invalid license: the public key to verify a Ralraro license with is not available")
}
