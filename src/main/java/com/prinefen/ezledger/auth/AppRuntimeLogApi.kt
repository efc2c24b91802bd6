/*
 * Sends runtime diagnostic JSON reports to a server over HTTP and turns each reply into a
 * SubmitResult. There are two ways in. submit needs a session token and returns a NO_TOKEN result
 * without any network call when the token is blank. submitDevice sends no token and first uploads
 * a scrubbed copy of the payload. Both hand off to post on the IO dispatcher. post sets the
 * headers, writes the body, reads the reply from either the success or error stream, and always
 * disconnects.
 */
package com.prinefen.ezledger.auth

import android.content.Context
import com.prinefen.ezledger.diagnostics.RuntimePrivacySanitizer
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object AppRuntimeLogApi {
    private const val DEVICE_STRING_LIMIT = 1200
    private val SENSITIVE_KEYS = setOf(
        "token", "access_token", "refresh_token", "authorization", "password", "secret",
        "api_key", "apikey", "session_token", "content_uri", "file_uri", "absolute_path",
        "local_path", "filename", "file_name", "ocr_text", "raw_text", "raw_ocr_text",
    )

    /**
     * The base URL has any trailing slash trimmed and then its "/app-users" suffix removed, so
     * ".../ledger/v1/app-users" becomes ".../ledger/v1". Both endpoints are built by appending to
     * that root.
     */
    private fun apiRoot(): String {
        val raw = "https://ledger.example/wp-json/ledger/v1/app-users".trimEnd('/')
        return raw.removeSuffix("/app-users")
    }

    internal fun endpoint(): String = apiRoot() + "/app-runtime-log"

    internal fun deviceEndpoint(): String = apiRoot() + "/app-runtime-log/device"

    suspend fun submit(context: Context, token: String, payload: JSONObject): SubmitResult = withContext(Dispatchers.IO) {
        if (token.isBlank()) return@withContext SubmitResult(false, code = "NO_TOKEN")
        post(context, endpoint(), payload, token, deviceScoped = false)
    }

    suspend fun submitDevice(context: Context, payload: JSONObject): SubmitResult = withContext(Dispatchers.IO) {
        post(context, deviceEndpoint(), deviceSafePayload(payload), token = "", deviceScoped = true)
    }

    /**
     * This is a blocking call; the public callers run it on Dispatchers.IO. Because redirects are
     * not followed, a 3xx reply comes back as its status and counts as a failure. IO and URL
     * exceptions are not caught here, so they reach the caller.
     */
    internal fun post(context: Context, url: String, payload: JSONObject, token: String, deviceScoped: Boolean): SubmitResult {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 12000
            readTimeout = 25000
            doOutput = true
            useCaches = false
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            setRequestProperty("X-EzLedger-Client", "1.30")
            // optString returns an empty string when schema_version or report_uid is missing, so
            // these headers are still sent, just empty. The report uid is cut to 80 characters.
            setRequestProperty("X-EzLedger-Runtime-Schema", payload.optString("schema_version"))
            setRequestProperty("X-EzLedger-Report-Uid", payload.optString("report_uid").take(80))
            // submitDevice passes an empty token, so device-scoped uploads never carry
            // Authorization or session headers.
            if (token.isNotBlank()) {
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("X-PrineFen-App-Session", token)
            }
            if (deviceScoped) {
                setRequestProperty("X-PrineFen-Prelogin", "1")
                setRequestProperty("X-PrineFen-Runtime-Mode", "device_scoped")
            }
            AppDeviceHeaders.apply(context, this)
        }
        return try {
            conn.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            val status = conn.responseCode
            // errorStream can be null. The safe-call chain then gives empty text, the JSON parse
            // fails, and json becomes null.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            val json = runCatching { JSONObject(text) }.getOrNull()
            // The upload succeeds only on a 2xx status when the body does not say success=false.
            // For example, 200 with {"success":false} is a failure, 200 with an unparsable body is
            // a success, and 500 is always a failure.
            val success = status in 200..299 && (json?.optBoolean("success", true) ?: true)
            // If server_disk or any of its fields is missing, the -1 sentinels are kept. Blank
            // rule-correction acks are dropped.
            val disk = json?.optJSONObject("server_disk")
            SubmitResult(
                success = success,
                httpStatus = status,
                code = json?.optString("code").orEmpty(),
                message = json?.optString("message").orEmpty().take(240),
                serverDiskFreeBytes = disk?.optLong("free_bytes", -1L) ?: -1L,
                serverDiskTotalBytes = disk?.optLong("total_bytes", -1L) ?: -1L,
                serverDiskUsedPercent = disk?.optDouble("used_percent", -1.0) ?: -1.0,
                ruleCorrectionAck = json?.optJSONArray("rule_corrections_ack")?.let { array ->
                    (0 until array.length()).mapNotNull { index -> array.optString(index).takeIf { it.isNotBlank() } }
                } ?: emptyList(),
                activeRuleConfigVersion = json?.optString("active_rule_config_version").orEmpty(),
                activeRuleConfigSha256 = json?.optString("active_rule_config_sha256").orEmpty(),
                adminIndexed = json?.optBoolean("admin_indexed", false) ?: false,
                adminIndexCode = json?.optString("admin_index_code").orEmpty(),
            )
        } finally {
            // This runs even when the write or read throws, so the connection is released before
            // the exception propagates.
            conn.disconnect()
        }
    }

    // Drops account-linked sections and redacts sensitive values before a device-scoped upload.
    internal fun deviceSafePayload(payload: JSONObject): JSONObject {
        // Round-tripping through a string makes a deep copy, so scrubbing never changes the
        // caller's payload. If that fails, an empty object is uploaded.
        val copy = runCatching { JSONObject(payload.toString()) }.getOrDefault(JSONObject())
        copy.remove("rule_corrections")
        copy.remove("classification_feedback_recent")
        copy.remove("file_change_audit")
        scrubObject(copy)
        // These markers are added after scrubbing, so the sanitizer never touches them. The
        // collection flags are set only when a "collection" object exists.
        copy.put("device_upload_contract", "AGGREGATE_RUNTIME_NO_ACCOUNT_TOKEN")
        copy.optJSONObject("collection")?.apply {
            put("device_scoped_upload", true)
            put("account_token_attached", false)
        }
        return copy
    }

    private fun scrubObject(obj: JSONObject) {
        // The keys are copied into a list first because put is called on this same object during
        // the loop.
        val keys = obj.keys().asSequence().toList()
        keys.forEach { key ->
            val lower = key.lowercase(Locale.ROOT)
            // Matching ignores case but needs the exact name: "Access_Token" is redacted, while
            // "user_token" is not. A matched key is replaced whole, even when its value is an
            // object or array.
            if (SENSITIVE_KEYS.contains(lower)) {
                obj.put(key, "<redacted>")
                return@forEach
            }
            // Numbers, booleans and nulls are left as they are.
            when (val value = obj.opt(key)) {
                is JSONObject -> scrubObject(value)
                is JSONArray -> scrubArray(value)
                is String -> obj.put(key, RuntimePrivacySanitizer.sanitize(value, DEVICE_STRING_LIMIT))
            }
        }
    }

    private fun scrubArray(array: JSONArray) {
        // Strings are replaced in place by index, so the array keeps its length and order.
        for (index in 0 until array.length()) {
            when (val value = array.opt(index)) {
                is JSONObject -> scrubObject(value)
                is JSONArray -> scrubArray(value)
                is String -> array.put(index, RuntimePrivacySanitizer.sanitize(value, DEVICE_STRING_LIMIT))
            }
        }
    }

    /**
     * The -1 and empty defaults mean the server did not report a value. A NO_TOKEN result keeps
     * httpStatus 0.
     */
    data class SubmitResult(
        val success: Boolean,
        val httpStatus: Int = 0,
        val code: String = "",
        val message: String = "",
        val serverDiskFreeBytes: Long = -1L,
        val serverDiskTotalBytes: Long = -1L,
        val serverDiskUsedPercent: Double = -1.0,
        val ruleCorrectionAck: List<String> = emptyList(),
        val activeRuleConfigVersion: String = "",
        val activeRuleConfigSha256: String = "",
        val adminIndexed: Boolean = false,
        val adminIndexCode: String = "",
    )
}
