/*
 * Tiers a license can have, as returned by LicenseData.licenseType.
 */
package io.ralraro.license.core

enum class LicenseType {
    TRIAL, PRO, ENTERPRISE
}
