/*
 * Drains the signed-in user's AI apply outbox by sending each claimed payload to an acknowledge
 * endpoint. doWork claims a batch of entries for the current user, rechecks the session before
 * each entry, chooses and vets an endpoint, then posts the payload. Every later update passes the
 * entry's receipt key and lease token. Success acknowledges the entry, while failure reschedules
 * it with backoff or blocks it, and each outcome is recorded in RuntimeMetrics. WorkManager is
 * asked to retry while the user still has entries.
 */
package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.auth.WpDocumentAiApi
import com.prinefen.ezledger.auth.WpRuntimeConfigApi
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import java.net.URI
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first

class AiApplyOutboxWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val repository = (applicationContext as EzLedgerApplication).container.repository
        val session = repository.authSession.first()
        if (!session.isLoggedIn) return Result.success()
        val dao = repository.database.aiApplyOutboxDao()
        // The claim is keyed by user id and current time; every later update passes the returned
        // lease token.
        val claimed = dao.claim(session.user.id, System.currentTimeMillis())
        if (claimed.isEmpty()) return Result.success()
        for (entry in claimed) {
            coroutineContext.ensureActive()
            val currentSession = repository.authSession.first()
            // The session can change during the loop, so it is read again for each entry; entries
            // for a different owner are put back with a one-minute delay.
            if (!currentSession.isLoggedIn || currentSession.user.id != entry.ownerUserId) {
                dao.retryOwned(entry.receiptKey, entry.leaseToken, "PENDING", System.currentTimeMillis() + 60_000, 0, "OWNER_CHANGED", System.currentTimeMillis())
                continue
            }
            // Fall back to the runtime-configured endpoint when the stored one is not HTTPS.
            val endpoint = entry.endpoint.takeIf { it.startsWith("https://", ignoreCase = true) }
                ?: runCatching {
                    WpRuntimeConfigApi.documentAi(currentSession.token, false).applyResultEndpoint
                }.getOrDefault("")
            // Only acknowledge to an HTTPS endpoint on the same host and port as the app's own API.
            val trustedEndpoint = runCatching {
                // A malformed URI or an empty fallback endpoint makes the runCatching result
                // false.
                val target = URI(endpoint)
                val trusted = URI("https://ledger-host.example/wp-json/ledger/v1/app-users")
                target.scheme.equals("https", true) &&
                    target.host.equals(trusted.host, true) &&
                    target.port == trusted.port &&
                    target.userInfo == null
            }.getOrDefault(false)
            // With no usable endpoint, the entry waits an hour before it is tried again.
            if (!trustedEndpoint) {
                dao.retryOwned(entry.receiptKey, entry.leaseToken, "PENDING", System.currentTimeMillis() + 60 * 60_000, 0, "ACK_ENDPOINT_UNAVAILABLE", System.currentTimeMillis())
                continue
            }
            val result = WpDocumentAiApi.acknowledgePayload(
                context = applicationContext,
                sessionToken = currentSession.token,
                acknowledgeEndpoint = endpoint,
                payloadJson = entry.payload,
            )
            val now = System.currentTimeMillis()
            if (result.accepted) {
                val acknowledged = dao.acknowledgeOwned(entry.receiptKey, entry.leaseToken)
                RuntimeMetrics.record(applicationContext, "ai_apply_outbox", "ACK_CONFIRMED", acknowledged.toLong())
            } else {
                // Exponential backoff from 30 s, capped at 6 h.
                val delayMs = (30_000L shl entry.attemptCount.coerceIn(0, 10)).coerceAtMost(6 * 60 * 60_000L)
                // Only these client errors block the entry; any other status, such as 5xx, leaves
                // it PENDING.
                val status = if (result.httpStatus in setOf(400, 403, 404, 409, 410, 422)) "BLOCKED" else "PENDING"
                dao.retryOwned(entry.receiptKey, entry.leaseToken, status, now + delayMs, result.httpStatus, result.error.take(120), now)
                RuntimeMetrics.record(applicationContext, "ai_apply_outbox", status, lastValue = "http=${result.httpStatus}")
            }
        }
        // The result depends on the user who started the run, not on the session read inside the
        // loop.
        return if (dao.countForOwner(session.user.id) > 0) Result.retry() else Result.success()
    }
}
