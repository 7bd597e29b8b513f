/*
 * Converts between raw bytes and PEM-style text, where a Base64 body sits between dashed BEGIN and
 * END lines that carry a label. encodePem uppercases the label, but decodePem matches the label
 * exactly as passed. Callers must therefore pass the uppercase label to read encodePem output.
 */
package io.ralraro.license.core.loader

import java.util.Base64

class PemCodec {

    companion object Codec {

        fun encodePem(bytes: ByteArray, label: String): String {
            val stringBuilder = StringBuilder()
            stringBuilder.append(headerLine(label))
                .append("\n")
                .append(encodeBase64(bytes))
                .append("\n")
                .append(footerLine(label))
            return stringBuilder.toString()
        }

        /**
         * MIME encoding splits the output into 76-character lines separated by CRLF.
         */
        fun encodeBase64(bytes: ByteArray): String =
            Base64.getMimeEncoder().encodeToString(bytes).trim()

        fun footerLine(label: String) = "----- END ${label.uppercase()} -----"

        fun headerLine(label: String) = "----- BEGIN ${label.uppercase()} -----"

        /**
         * Throws IllegalArgumentException, with the trimmed input in the message, when that input
         * lacks the exact header or footer for this label.
         */
        fun decodePem(base64String: String, label: String): ByteArray? {
            val trimmedBase64String = base64String.trim()
            return if (trimmedBase64String.startsWith("----- BEGIN $label -----") &&
                trimmedBase64String.endsWith("----- END $label -----")
            ) {
                val trimmed = trimmedBase64String
                    .trim()
                    .removePrefix("----- BEGIN $label -----")
                    .removeSuffix("----- END $label -----")

                // drop any remaining lines that start with "---"
                val metaDataExcluded = trimmed.replace("^---.*$".toRegex(RegexOption.MULTILINE), "").trim()
                // The MIME decoder ignores line separators, so the wrapped body written by
                // encodeBase64 decodes directly.
                return Base64.getMimeDecoder().decode(metaDataExcluded.toByteArray(Charsets.UTF_8))
            } else throw IllegalArgumentException("Don't know how to parse base64 string - missing header/footer\n$trimmedBase64String")
        }

    }

}
