/*
 * Read-only view over a ProductLicense. Every property getter reads the wrapped license on each
 * access, so values such as the remaining usage show whatever the license currently holds. setup
 * obtains an instance from ProductLicense with the given public key, and utilize records usage on
 * it.
 */
package io.ralraro.license.core

import io.ralraro.license.core.loader.ProductLicense
import java.security.PublicKey
import org.joda.time.LocalDate
import org.joda.time.Period

class LicenseData(private val license: ProductLicense) {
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
        get() = license.remainingUsage

    val endDate: LocalDate
        get() = license.endDate

    /**
     * Records usage of the product on the wrapped license; later reads of remainingLimitValue come
     * from that same license.
     */
    fun utilize(licenseProduct: LicensedProduct) {
        license.recordUsage(licenseProduct)
    }

    companion object {
        fun setup(publicKey: PublicKey): LicenseData {
            return ProductLicense.getLicense(publicKey)
        }
    }

    override fun toString(): String = license.toString()

    override fun equals(other: Any?): Boolean {
        return super.equals(other) || license == other
    }
}
