/*
 * Turns a free-text receipt search into structured ReceiptSearchCriteria by asking a remote
 * endpoint to parse it. The single suspend function runs on the IO dispatcher. It builds a
 * length-capped JSON body and opens a POST connection whose headers depend on whether a token is
 * present. It then writes the body, reads the success or error stream, and maps the reply's
 * fields. Non-2xx replies become CloudAiHttpException, and the connection is disconnected on every
 * path, including thrown ones.
 */
package com.prinefen.ezledger.auth

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object WpReceiptSearchAiApi {
    suspend fun parse(
        context: Context,
        token: String,
        query: String,
        localeTag: String,
        timeZoneId: String,
        nowIso: String,
    ): ReceiptSearchCriteria = withContext(Dispatchers.IO) {
        val endpoint = "https://receipts.example/wp-json/ledger/v1/ai/parse-receipt-search"
        // Each input is cut with take, so a 1,000-character query sends only its first 800
        // characters.
        val body = JSONObject()
            .put("query", query.take(800))
            .put("locale", localeTag.take(40))
            .put("time_zone", timeZoneId.take(80))
            .put("now", nowIso.take(40))
            .put("scope", "RECEIPT_ONLY")
            .put("source_version", "0.3.6.6")
            .put("app_version", "1.30")

        val conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 6_000
            readTimeout = 12_000
            instanceFollowRedirects = false
            doOutput = true
            useCaches = false
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            // A blank or whitespace-only token sends prelogin headers instead of Authorization,
            // marking the request as made before sign-in.
            if (token.isNotBlank()) {
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("X-PrineFen-App-Session", token)
            } else {
                setRequestProperty("X-PrineFen-Prelogin", "1")
                setRequestProperty("X-PrineFen-Prelogin-Mode", "semantic_receipt_search")
            }
            setRequestProperty("X-EzLedger-Client", "1.30")
            // Runs after the fixed headers and before any output is written, while request
            // properties can still be set on this connection.
            AppDeviceHeaders.apply(context, this)
        }

        try {
            conn.outputStream.use { out -> out.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // errorStream may be null, and the safe calls then turn that into an empty string.
            val raw = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
                .orEmpty()
            // An empty or non-JSON body falls back to an empty object, so parsing never throws
            // here.
            val root = runCatching { JSONObject(raw) }.getOrElse { JSONObject() }
            if (code !in 200..299) {
                // Only a whole-seconds Retry-After is used; a missing or date-form value gives 0.
                val retryAfter = conn.getHeaderField("Retry-After")?.toLongOrNull() ?: 0L
                throw CloudAiHttpException(code, retryAfter, root.optString("message").ifBlank { "Semantic search request failed (HTTP $code)" })
            }
            // Accepts criteria nested under "criteria" or placed at the top level.
            val data = root.optJSONObject("criteria") ?: root
            ReceiptSearchCriteria(
                rawQuery = query,
                vendor = data.optString("vendor").trim(),
                keywords = data.optString("keywords").trim(),
                fromDateIso = data.optString("from_date").trim(),
                toDateIso = data.optString("to_date").trim(),
                minAmount = data.opt("min_amount")?.toString()?.toDoubleOrNull(),
                maxAmount = data.opt("max_amount")?.toString()?.toDoubleOrNull(),
                paymentMethod = data.optString("payment_method").trim(),
                explanation = data.optString("explanation").trim(),
                source = "AI",
            )
        } finally {
            conn.disconnect()
        }
    }
}
