/*
 * Holds a user's account, login and preference fields as an immutable value with a default for
 * every field. It works out CPA status from either an explicit flag or the free-text
 * certifications string.
 */
package com.prinefen.ezledger.auth

data class AppUserProfile(
    val id: Long = 0L,
    val uid: String = "",
    val username: String = "",
    val firstName: String = "",
    val lastName: String = "",
    val phone: String = "",
    val email: String = "",
    val status: String = "enabled",
    val lastLoginAt: String = "",
    val lastLoginLocation: String = "",
    val preferredLanguage: String = "",
    val regionCode: String = "",
    val timeZoneId: String = "",
    val ocrLanguageMode: String = "",
    val aiSmartRecognitionEnabled: Boolean? = null,
    val autoImportTypes: String? = null,
    val certifications: String = "",
    val cpaCertified: Boolean = false
) {
    // True when the flag is set or any listed certification names a CPA qualification.
    fun isCpaCertified(): Boolean {
        if (cpaCertified) return true
        // Splits on ASCII and full-width separators, slashes and newlines, so "CFA, CPA" or
        // "ACCA；注册会计师" both match. An empty string gives one empty item, which yields false.
        return certifications.split('|', ',', ';', '，', '；', '、', '/', '\n').any { item ->
            val trimmed = item.trim()
            // "CPA" must be a whole trimmed item, so "CPA candidate" does not count. The longer
            // phrases count anywhere within an item.
            trimmed.equals("CPA", ignoreCase = true) ||
                trimmed.contains("Certified Public Accountant", ignoreCase = true) ||
                trimmed.contains("注册会计师")
        }
    }
}
