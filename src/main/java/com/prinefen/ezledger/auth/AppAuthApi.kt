/*
 * Calls a JSON HTTP backend for app users. Each public suspend function builds a JSONObject body,
 * hands it to the private request helper and turns the reply into an AppAuthSession or
 * AppUserProfile. request runs on the IO dispatcher, writes the body for non-GET calls, reads
 * either the success or the error stream, and throws with a server message when the status falls
 * outside 200..299. The object keeps no state between calls: the token from register or a login is
 * held by the caller and passed to the profile and logout calls.
 */
package com.prinefen.ezledger.auth

import android.os.Build
import com.prinefen.ezledger.core.i18n.AppLocaleSettings
import com.prinefen.ezledger.core.i18n.I18n
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object AppAuthApi {
    /**
     * putInto merges the locale fields into the registration body before the device name is added,
     * so the account and its locale settings reach the server in one call.
     */
    suspend fun register(request: RegistrationRequest, locale: AppLocaleSettings): AppAuthSession {
        val json = request(
            path = "/register",
            body = locale.putInto(
                JSONObject()
                    .put("username", request.username)
                    .put("password", request.password)
                    .put("first_name", request.firstName)
                    .put("last_name", request.lastName)
                    .put("phone", request.phone)
                    .put("email", request.email)
            ).put("device", deviceName())
        )
        return json.toSession()
    }

    suspend fun passwordLogin(identity: String, password: String, locale: AppLocaleSettings): AppAuthSession {
        val json = request(
            path = "/login",
            body = JSONObject()
                .put("identity", identity)
                .put("password", password)
                .put("device", deviceName())
        )
        return json.toSession()
    }

    /**
     * Returns nothing on success, but a non-2xx status still throws from request, so callers see
     * delivery failures as exceptions.
     */
    suspend fun requestCode(channel: String, target: String) {
        request(
            path = "/request-code",
            body = JSONObject()
                .put("channel", channel)
                .put("target", target)
        )
    }

    suspend fun codeLogin(channel: String, target: String, code: String, locale: AppLocaleSettings): AppAuthSession {
        val json = request(
            path = "/code-login",
            body = JSONObject()
                .put("channel", channel)
                .put("target", target)
                .put("code", code)
                .put("device", deviceName())
        )
        return json.toSession()
    }

    /**
     * An empty path targets the base collection itself, and GET never writes a body.
     */
    suspend fun me(token: String): AppUserProfile {
        return request(path = "", method = "GET", token = token).getJSONObject("user").toProfile()
    }

    /**
     * The password defaults are still sent as empty strings, so a profile-only update always
     * carries both password keys.
     */
    suspend fun updateProfile(
        token: String,
        profile: AppUserProfile,
        currentPassword: String = "",
        newPassword: String = ""
    ): AppUserProfile {
        val json = request(
            path = "",
            method = "POST",
            token = token,
            body = JSONObject()
                .put("username", profile.username)
                .put("first_name", profile.firstName)
                .put("last_name", profile.lastName)
                .put("phone", profile.phone)
                .put("email", profile.email)
                .put("current_password", currentPassword)
                .put("new_password", newPassword)
        )
        return json.getJSONObject("user").toProfile()
    }

    suspend fun updateLocale(token: String, locale: AppLocaleSettings): AppUserProfile {
        val json = request(
            path = "/me/locale",
            method = "POST",
            token = token,
            body = locale.putInto(JSONObject())
        )
        return json.getJSONObject("user").toProfile()
    }

    /**
     * Uses the same endpoint as updateLocale and sends the same locale fields, plus the
     * recognition flag.
     */
    suspend fun updateRecognitionSettings(
        token: String,
        locale: AppLocaleSettings,
        aiSmartRecognitionEnabled: Boolean
    ): AppUserProfile {
        val json = request(
            path = "/me/locale",
            method = "POST",
            token = token,
            body = locale.putInto(JSONObject())
                .put("ai_smart_recognition_enabled", aiSmartRecognitionEnabled)
        )
        return json.getJSONObject("user").toProfile()
    }

    /**
     * Sends only auto_import_types to the locale endpoint, with no locale fields.
     */
    suspend fun updateImportTypes(token: String, autoImportTypes: String): AppUserProfile {
        val json = request(
            path = "/me/locale",
            method = "POST",
            token = token,
            body = JSONObject().put("auto_import_types", autoImportTypes)
        )
        return json.getJSONObject("user").toProfile()
    }

    /**
     * Posts an empty JSON object so that a body is written; the reply is parsed but discarded.
     */
    suspend fun logout(token: String) {
        request(path = "/logout", token = token, body = JSONObject())
    }

    private suspend fun request(
        path: String,
        method: String = "POST",
        token: String = "",
        body: JSONObject? = null
    ): JSONObject = withContext(Dispatchers.IO) {
        // trimEnd strips any trailing slash so the paths, which start with a slash, join without a
        // doubled separator.
        val baseUrl = "https://ledger-api.example/wp-json/app/v1/app-users".trimEnd('/')
        val connection = (URL("$baseUrl$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Both values are in milliseconds: 15 s to connect and 25 s for each read.
            connectTimeout = 15_000
            readTimeout = 25_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            // Headers are only added for a non-blank token, so register, login and code calls go
            // out without authorization.
            if (token.isNotBlank()) {
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("", token)
            }
            doInput = true
            // The body must be written before responseCode is read, because output cannot be sent
            // once the response has been requested.
            if (body != null && method != "GET") {
                doOutput = true
                outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
        }
        try {
            // Reading responseCode completes the exchange. An IO failure here propagates, and
            // finally still disconnects.
            val status = connection.responseCode
            // Success and error bodies come from different streams. errorStream may be null, which
            // yields empty text.
            val text = if (status in 200..299) {
                connection.inputStream?.bufferedReader()?.use { it.readText() }.orEmpty()
            } else {
                connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
            }
            // Text that is not a JSON object, including empty text, becomes an empty JSONObject
            // instead of throwing, so the message lookup below always has an object to read.
            val json = text.runCatching { JSONObject(this) }.getOrDefault(JSONObject())
            if (status !in 200..299) {
                // Message priority: top-level message, then data.message, then a localized
                // fallback carrying the status. For example, a 502 with an HTML body produces
                // error.server_request with status 502. error throws IllegalStateException.
                error(
                    json.optString("message")
                        .ifBlank { json.optJSONObject("data")?.optString("message").orEmpty() }
                        .ifBlank { I18n.t("error.server_request", "status" to status) }
                )
            }
            // A 2xx reply with an unparseable body returns an empty object, so the callers'
            // getJSONObject("user") then throws JSONException.
            json
        } finally {
            connection.disconnect()
        }
    }

    /**
     * A missing token becomes an empty string through optString, while a missing user object
     * throws.
     */
    private fun JSONObject.toSession(): AppAuthSession {
        return AppAuthSession(
            token = optString("token"),
            user = getJSONObject("user").toProfile()
        )
    }

    /**
     * Every string field falls back to empty when absent, except status, which defaults to
     * enabled.
     */
    private fun JSONObject.toProfile(): AppUserProfile {
        return AppUserProfile(
            id = optLong(""),
            uid = optString("uid"),
            username = optString("username"),
            firstName = optString("first_name"),
            lastName = optString("last_name"),
            phone = optString("phone"),
            email = optString("email"),
            status = optString("status", "enabled"),
            lastLoginAt = optString("last_login_at"),
            lastLoginLocation = optString("last_login_location"),
            preferredLanguage = optString("preferred_language"),
            regionCode = optString("region_code"),
            timeZoneId = optString("time_zone_id"),
            ocrLanguageMode = optString("ocr_language_mode"),
            aiSmartRecognitionEnabled = if (has("ai_smart_recognition_enabled")) {
                // The flag may arrive as a Boolean, a number or a string. Numbers count when
                // non-zero (2 gives true, 0 gives false). Strings are trimmed and lowercased
                // first, so " TRUE " matches.
                when (val raw = opt("ai_smart_recognition_enabled")) {
                    is Boolean -> raw
                    is Number -> raw.toInt() != 0
                    else -> raw?.toString()?.trim()?.lowercase(Locale.ROOT) in setOf("1", "true", "yes", "")
                }
            } else {
                // null keeps an absent field distinct from false, and autoImportTypes likewise
                // stays null when its key is missing.
                null
            },
            autoImportTypes = if (has("auto_import_types")) optString("auto_import_types") else null,
            certifications = certificationSummary(),
            cpaCertified = certificationBoolean()
        )
    }

    /**
     * Each candidate key may hold an array, an object of flags, a delimited string or null, and
     * the results of all keys are merged in list order.
     */
    private fun JSONObject.certificationSummary(): String {
        val candidates = listOf(
            "certifications",
            "professional_certifications",
            "certification",
            "licenses",
            "license"
        )
        // Array entries are stringified and trimmed, and blank or null entries are dropped.
        val values = candidates.flatMap { key ->
            when (val raw = opt(key)) {
                is JSONArray -> (0 until raw.length()).mapNotNull { index ->
                    raw.opt(index)?.toString()?.trim()?.takeIf { it.isNotBlank() }
                }
                is JSONObject -> raw.keys().asSequence()
                    .filter { name ->
                        val value = raw.opt(name)
                        // An object contributes its keys whose values are true, "true" in any
                        // case, or "1". For example, {"CPA": true, "CMA": 0} yields [CPA].
                        value == true ||
                            value?.toString().equals("true", ignoreCase = true) ||
                            value?.toString() == "1"
                    }
                    .toList()
                // Absent keys and JSON null add nothing. Any other scalar is split on comma,
                // semicolon or pipe, so "CPA; CFA" gives [CPA, CFA].
                null, JSONObject.NULL -> emptyList()
                else -> raw.toString().split(',', ';', '|').map { it.trim() }.filter { it.isNotBlank() }
            }
        }.distinctBy { it.lowercase(Locale.ROOT) }
        // Duplicates were dropped case-insensitively, keeping the first spelling, so [CPA, cpa,
        // CFA] joins to "CPA|CFA". No values give an empty string.
        return values.joinToString("|")
    }

    // Explicit certification flags first, then known certification names in the summary.
    private fun JSONObject.certificationBoolean(): Boolean {
        val direct = listOf("", "", "", "").any { key ->
            opt(key).toBooleanCertification()
        }
        // Recomputes the summary and splits it on the same pipe it was joined with. An item
        // containing the full phrase, in any case, counts as certified.
        return direct || certificationSummary().split('|').any { item ->
            item.trim().equals("", ignoreCase = true) ||
                item.contains("Certified Public Accountant", ignoreCase = true) ||
                item.contains("", ignoreCase = false)
        }
    }

    /**
     * Null and JSON null are false, and numbers are true when non-zero. Strings are trimmed and
     * lowercased, so "Certified" or "ACTIVE" count.
     */
    private fun Any?.toBooleanCertification(): Boolean {
        return when (this) {
            is Boolean -> this
            is Number -> toInt() != 0
            null, JSONObject.NULL -> false
            else -> toString().trim().lowercase(Locale.ROOT) in setOf("1", "true", "yes", "", "certified", "active")
        }
    }

    /**
     * Shared by register, updateLocale and updateRecognitionSettings. It returns the same object
     * so callers can chain further put calls.
     */
    private fun AppLocaleSettings.putInto(json: JSONObject): JSONObject = json
        .put("preferred_language", languageCode)
        .put("region_code", regionCode)
        .put("time_zone_id", timeZoneId)
        .put("ocr_language_mode", ocrLanguageMode)
        .put("language_pack_version", languagePackVersion)

    /**
     * Built from Build fields. trim only strips outer whitespace, for example the leading space
     * when the manufacturer is blank.
     */
    private fun deviceName(): String {
        return "${Build.MANUFACTURER} ${Build.MODEL} / Android ${Build.VERSION.RELEASE}".trim()
    }
}
