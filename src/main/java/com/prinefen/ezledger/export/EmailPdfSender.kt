package com.prinefen.ezledger.export

import android.util.Base64
import android.util.Patterns
import com.prinefen.ezledger.auth.AppAuthSession
import com.prinefen.ezledger.auth.WpRuntimeConfigApi
import com.prinefen.ezledger.core.i18n.I18n
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Sends a generated PDF by e-mail through the report_email endpoint of the runtime config. Every
 * failure, including a signed-out session, comes back as a failed Result with a message the
 * address dialog can show.
 */
object EmailPdfSender {
    suspend fun send(recipient: String, pdf: File, session: AppAuthSession): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val address = recipient.trim()
            require(Patterns.EMAIL_ADDRESS.matcher(address).matches()) { "Invalid email address" }
            require(pdf.isFile && pdf.length() > 0L) { I18n.t("receipt.pdf_missing") }
            // reportEmail refuses a blank token, a disabled service and a non-HTTPS endpoint.
            val config = WpRuntimeConfigApi.reportEmail(session.token)
            val body = JSONObject()
                .put("recipient", address)
                .put("file_name", pdf.name)
                .put("mime_type", "application/pdf")
                .put("pdf_base64", Base64.encodeToString(pdf.readBytes(), Base64.NO_WRAP))
            val conn = (URL(config.endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 60_000
                instanceFollowRedirects = false
                doOutput = true
                useCaches = false
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer ${session.token}")
                setRequestProperty("X-PrineFen-App-Session", session.token)
                setRequestProperty("X-EzLedger-Client", "1.30")
            }
            try {
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                val code = conn.responseCode
                val raw = (if (code in 200..299) conn.inputStream else conn.errorStream)
                    ?.bufferedReader(Charsets.UTF_8)
                    ?.use { it.readText() }
                    .orEmpty()
                val json = runCatching { JSONObject(raw) }.getOrDefault(JSONObject())
                // A 2xx counts unless the server says "success": false.
                if (code !in 200..299 || !json.optBoolean("success", true)) {
                    throw IllegalStateException(
                        json.optString("message").ifBlank { json.optJSONObject("data")?.optString("message").orEmpty() }
                            .ifBlank { I18n.t("receipt.email_send_failed") },
                    )
                }
            } finally {
                conn.disconnect()
            }
        }
    }
}
