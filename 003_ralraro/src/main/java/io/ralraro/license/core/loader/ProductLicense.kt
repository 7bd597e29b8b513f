/*
 * Reads a license, checks its signature against a public key and turns its fields into a
 * ProductLicense whose date window and usage counter are enforced. Construction and each
 * recordUsage call re-check the dates, and recordUsage also draws down a shared atomic counter
 * unless the limit is unlimited. The companion caches the first LicenseData it loads. It looks
 * first at the path named by the environment variable, then in the home directory and under the
 * project's repos tree, and falls back to the classpath.
 */
package io.ralraro.license.core.loader

import io.ralraro.license.core.LicenseData
import io.ralraro.license.core.LicenseException
import io.ralraro.license.core.LicenseType
import io.ralraro.license.core.LicensedProduct
import java.io.File
import java.net.URL
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.attribute.BasicFileAttributes
import java.security.PublicKey
import java.util.concurrent.atomic.AtomicInteger
import javax0.license3j.License
import org.joda.time.LocalDate
import org.joda.time.Period
import org.joda.time.format.PeriodFormat

data class ProductLicense(
    val licensee: String,
    val startDate: LocalDate,
    val duration: Period,
    val licenseType: LicenseType,
    val rateLimit: Int,
) {
    // Usages left before the rate limit is reached
    private val remaining: AtomicInteger

    /**
     * Adding the period keeps the calendar day, so a one-year duration ends on the same day a year
     * later.
     */
    val endDate get() = startDate.plus(duration)

    val remainingUsage get() = remaining.get()

    init {
        checkValidity()
        // The counter is only consulted when rateLimit differs from UNLIMITED_RATE.
        remaining = AtomicInteger(rateLimit)
    }

    /**
     * Both bounds are inclusive: the license is accepted on startDate and on endDate itself.
     * Running this from init means an out-of-window license cannot be constructed.
     */
    private fun checkValidity() {
        val date = LocalDate.now()
        if (date.isBefore(startDate)) {
            throw LicenseException("Acme license is not valid yet. License starts on ${createDateFormatter().print(startDate)}. $PRICING_MESSAGE")
        }
        if (date.isAfter(endDate)) {
            throw LicenseException("Acme license expired on ${createDateFormatter().print(endDate)}. $PRICING_MESSAGE")
        }
    }

    fun recordUsage(product: LicensedProduct) {
        checkValidity()
        if (isUnlimited()) return
        // getAndDecrement returns the prior value, so with rateLimit 2 the first two calls see 2
        // and 1 and pass. The third sees 0 and throws, and every later call also throws because
        // the counter keeps falling.
        if (remaining.getAndDecrement() <= 0) {
            throw LicenseException("ERROR: You are currently using $licenseType version of ${product.productName} and have exceeded the limit of $rateLimit ${product.ratedLimitedUnit}. $PRICING_MESSAGE")
        }
    }

    private fun toLicenseData(): LicenseData {
        return LicenseData(this)
    }

    override fun toString(): String {
        return """
          Licensed to: $licensee
          Start date: ${createDateFormatter().print(startDate)}
          Duration: $duration (valid until ${createDateFormatter().print(endDate)})
          License type: $licenseType
          Rate limit: ${if (isUnlimited()) "Unlimited" else rateLimit}
      """.trimIndent()
    }

    private fun isUnlimited() = rateLimit == UNLIMITED_RATE

    companion object {
        /**
         * Written only inside the synchronized getLicense; a failed load leaves it null, so the
         * next call retries.
         */
        private var current: LicenseData? = null

        @Synchronized
        fun getLicense(publicKey: PublicKey): LicenseData = current ?: loadLicense(publicKey).also { current = it }

        /**
         * When the environment variable is set, only that file is tried and its errors propagate.
         * Otherwise the sequence stops at the first path that loads, so later files are never
         * read.
         */
        fun loadLicense(publicKey: PublicKey, paths: List<String> = buildSearchPaths()): LicenseData {
            val envPath = System.getenv(LICENSE_PATH_ENV)
            if (envPath != null) {
                val file = File(envPath)
                if (!file.exists()) throw LicenseException("License file not found at $envPath")
                return loadFromFile(file, publicKey)
            }
            // Files that fail license checks are skipped; the classpath is the last resort
            return paths.asSequence().map { File(it) }.filter { it.exists() }
                .mapNotNull { file ->
                    try {
                        loadFromFile(file, publicKey)
                    } catch (e: LicenseException) {
                        null
                    }
                }
                .firstOrNull() ?: loadFromClasspath(publicKey)
        }

        /**
         * The home-directory file comes first, followed by every matching file found under the
         * project's repos directory.
         */
        fun buildSearchPaths(homeDir: String? = System.getProperty("user.home"), projectDir: File = File(".")): List<String> {
            return listOf(
                "$homeDir/.ralraro/ralraro-license.txt",
                *findFiles("${projectDir.absolutePath}/.ralraro/repos", LICENSE_FILE_NAME)
            )
        }

        private fun loadFromClasspath(publicKey: PublicKey): LicenseData {
            val names = listOf(LICENSE_FILE_NAME, TRIAL_LICENSE_FILE_NAME)
            // The full license name is listed first, so it wins over the trial file when both
            // resources exist.
            val url = names
                .map { ProductLicense::class.java.classLoader.getResource(it) }
                .firstOrNull { it != null }
                ?: throw LicenseException("License file not found in classpath")

            return loadFromUrl(url, publicKey)
        }

        fun loadFromFile(file: File, publicKey: PublicKey) = loadFromUrl(file.toURI().toURL(), publicKey)

        private fun loadFromUrl(url: URL, publicKey: PublicKey): LicenseData {
            val bytes = url.readBytes()
            val license = parseLicense(String(bytes))
            // Fields are read only after the signature check passes; a date-window
            // LicenseException from the constructor lets the search loop skip this file.
            if (license.isOK(publicKey)) {
                println("INFO: Using Acme license file at ${url.path}")
                val licensee = license["licensee"].string
                val startDate = LocalDate(license["startDate"].string)
                // The default PeriodFormat parses English word-based periods such as "1 year".
                val duration = PeriodFormat.getDefault().parsePeriod(license["duration"].string)
                // valueOf needs the exact name of a LicenseType constant.
                val licenseType = LicenseType.valueOf(license["licenseType"].string)
                return ProductLicense(
                    licensee = licensee,
                    startDate = startDate,
                    duration = duration,
                    licenseType = licenseType,
                    rateLimit = license["rateLimit"].int
                ).toLicenseData()
            }
            throw LicenseException("Invalid license")
        }

        /**
         * Any decoding or parsing failure is rethrown as a LicenseException, which the search loop
         * treats as a file to skip.
         */
        private fun parseLicense(s: String): License = try {
            License.Create.from(decodeLicenseBytes(s))
        } catch (e: Exception) {
            throw LicenseException("License key is invalid!")
        }

        private fun decodeLicenseBytes(s: String): ByteArray = PemCodec.Codec.decodePem(s, "LICENSE")!!

        private fun findFiles(root: String, fileName: String): Array<String> = try {
            // Searches to unlimited depth and matches the exact file name. A missing root yields
            // an empty array rather than an error.
            Files.find(Paths.get(root), Integer.MAX_VALUE, { path: Path, _: BasicFileAttributes ->
                path.fileName.toString() == fileName
            }).map { it.toAbsolutePath().toString() }.toList().toTypedArray()
        } catch (e: NoSuchFileException) {
            emptyArray()
        }
    }
}
