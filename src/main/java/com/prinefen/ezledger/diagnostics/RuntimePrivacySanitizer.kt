/*
 * Masks tokens, URIs, local paths, emails, phone numbers and US street addresses in free text
 * before it is stored, then cuts the result to a maximum length.
 */
package com.prinefen.ezledger.diagnostics

object RuntimePrivacySanitizer {
    private val bearer = Regex("""(?i)\bBearer\s+[A-Za-z0-9._~+/-]+=*\b""")
    private val contentUri = Regex("""(?i)content://[^\s)\]}>,;]+""")
    private val fileUri = Regex("""(?i)file://[^\s)\]}>,;]+""")
    private val androidPath = Regex("""(?i)/(?:storage|sdcard|data/user|data/data|mnt)/[^\s)\]}>,;]+""")
    private val tokenParam = Regex("""(?i)(token|api[_-]?key|authorization|session)=([^&\s]+)""")
    private val email = Regex("""(?i)\b[A-Z0-9._%+-]+@[A-Z0-9.-]+\.[A-Z]{2,}\b""")
    /**
     * Matches 10 digits with an optional +1 prefix; the lookarounds stop it from matching inside a
     * longer run of digits.
     */
    private val phone = Regex("""(?x)(?<!\d)(?:\+?1[ .-]?)?(?:\(?\d{3}\)?[ .-]?)\d{3}[ .-]?\d{4}(?!\d)""")
    private val usStreetAddress = Regex("""(?i)\b\d{1,6}\s+[A-Za-z0-9.'#-]+(?:\s+[A-Za-z0-9.'#-]+){0,7}\s+(?:Street|St|Avenue|Ave|Road|Rd|Boulevard|Blvd|Drive|Dr|Lane|Ln|Court|Ct|Way|Highway|Hwy|Parkway|Pkwy)\b[^\n;]{0,80}""")

    fun sanitize(value: String, maxLength: Int = 1000): String {
        return value
            .replace(bearer, "Bearer <redacted>")
            .replace(contentUri, "<content-uri>")
            .replace(fileUri, "<file-uri>")
            .replace(androidPath, "<local-path>")
            .replace(tokenParam) { "${it.groupValues[1]}=<redacted>" }
            .replace(email, "<email>")
            .replace(phone, "<phone>")
            .replace(usStreetAddress, "<street-address>")
            .take(maxLength.coerceAtLeast(0))
    }
}
