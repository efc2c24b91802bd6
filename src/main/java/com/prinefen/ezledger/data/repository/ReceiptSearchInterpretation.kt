/*
 * Turns a free-text receipt search into search criteria. The query is trimmed, capped and parsed
 * locally. When the AI setting is on, the query is also sent to the remote parser, whose result
 * replaces the local one on success. Each remote attempt is recorded in runtime metrics as either
 * parsed or fallback.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.auth.ReceiptSearchCriteria
import com.prinefen.ezledger.auth.WpReceiptSearchAiApi
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.diagnostics.RuntimeMetrics

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.flow.first

internal class ReceiptSearchInterpretation(
    private val repository: EzLedgerRepository,
    private val query: String,
) {
    // Uses the AI parser when smart recognition is on; otherwise, or on failure, the locally parsed criteria.
    suspend fun interpret(): ReceiptSearchCriteria {
        // The 800-character cap bounds what is parsed and sent; a blank query returns bare
        // criteria before any parsing.
        val q = query.trim().take(800)
        if (q.isBlank()) {
            return ReceiptSearchCriteria(rawQuery = q)
        }
        val local = repository.parseReceiptSearchLocally(q)
        // A failure while reading settings counts as AI off.
        val aiOn = runCatching { repository.settings.first().aiSmartRecognitionEnabled }.getOrDefault(false)
        if (!aiOn) return local
        val loc = I18n.localeSettings()
        // The current time is sent as ISO text with a zone offset, in the configured time zone.
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone(loc.timeZoneId)
        val localNowIso = fmt.format(Date())
        val authSession = repository.authSession.value
        val apiResult = runCatching {
            WpReceiptSearchAiApi.parse(
                context = repository.context,
                token = authSession.token,
                query = q,
                localeTag = loc.languageCode,
                timeZoneId = loc.timeZoneId,
                nowIso = localNowIso,
            )
        }
        if (apiResult.isSuccess) {
            RuntimeMetrics.record(
                context = repository.context,
                metricKey = "receipt_semantic_search",
                dimension = "AI_PARSED",
                lastValue = q.take(120),
            )
        }
        apiResult.exceptionOrNull()?.let { error ->
            RuntimeMetrics.record(
                context = repository.context,
                metricKey = "receipt_semantic_search",
                dimension = "LOCAL_FALLBACK",
                lastValue = "${error.javaClass.simpleName}:${error.message?.take(100).orEmpty()}",
            )
        }
        // Any exception from the remote call yields the locally parsed criteria.
        return apiResult.getOrDefault(local)
    }
}
