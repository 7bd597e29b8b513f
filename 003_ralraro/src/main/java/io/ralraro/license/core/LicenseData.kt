package io.ralraro.license.core

import io.ralraro.license.core.loader.RalraroLicense
import java.security.PublicKey
import ralraro_license.org.joda.time.LocalDate
import ralraro_license.org.joda.time.Period

class LicenseData(private val license: RalraroLicense) {
    val licensee: String
        get() = license.licensee

    val startDate: LocalDate
        get() = license.startDate

    val period: Period
        get() = license.duration

    val licenseType: LicenseType
        get() = license.licenseType

    val rateLimit: Int
        get() = license.rateLimit

    val remainingLimitValue: Int
        get() = license.remaining

    val endDate: LocalDate
        get() = license.endDate

    fun utilize(licenseProduct: LicensedProduct) {
        license.recordUsage(licenseProduct)
    }

    companion object {
        fun setup(publicKey: PublicKey): LicenseData {
            return RalraroLicense.fromPublicKey(publicKey)
        }
    }

    override fun toString(): String = license.toString()

    override fun equals(other: Any?): Boolean {
        return super.equals(other) || license == other
    }
}
