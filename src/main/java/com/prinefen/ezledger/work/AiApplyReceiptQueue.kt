/*
 * Queues an acknowledgement of a cloud apply outcome in the local outbox. The row key is a SHA-256
 * hex digest of owner, request uid and status, so equal inputs give the same key, which is also
 * embedded in the payload.
 */
package com.prinefen.ezledger.work

import com.prinefen.ezledger.auth.CloudApplyOutcome
import com.prinefen.ezledger.auth.WpDocumentAiApi
import com.prinefen.ezledger.data.local.AppDatabase
import com.prinefen.ezledger.data.local.entity.AiApplyOutboxEntity
import java.security.MessageDigest

object AiApplyReceiptQueue {
    suspend fun enqueue(
        db: AppDatabase,
        ownerUserId: Long,
        endpoint: String,
        outcome: CloudApplyOutcome
    ) {
        // A non-positive owner or a blank request uid throws IllegalArgumentException before
        // anything is written.
        require(ownerUserId > 0L && outcome.requestUid.isNotBlank())
        // Status is part of the key, so each status of one request gets its own 64-character row
        // key.
        val rawIdentity = "${ownerUserId}:${outcome.requestUid}:${outcome.status}"
        val rowId = MessageDigest.getInstance("SHA-256")
            .digest(rawIdentity.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        val now = System.currentTimeMillis()
        db.aiApplyOutboxDao().enqueue(
            AiApplyOutboxEntity(
                receiptKey = rowId,
                ownerUserId = ownerUserId,
                requestUid = outcome.requestUid,
                endpoint = endpoint,
                payload = WpDocumentAiApi.acknowledgementPayload(outcome, rowId),
                createdAt = now,
                updatedAt = now
            )
        )
    }
}
