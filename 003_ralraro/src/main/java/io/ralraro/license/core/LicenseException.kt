/*
 * Exception type for license errors; it carries a message and no cause.
 */
package io.ralraro.license.core

class LicenseException(message: String) : Exception(message)
