/*
 * Scans the source URIs of a batch of already-claimed queue items. On success it completes every
 * claim and publishes the scan result through the shared ref; on any failure it marks the whole
 * batch for retry or failure and rethrows.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.data.local.entity.MediaChangeQueueEntity
import kotlin.jvm.internal.Ref

internal class ProcessQueuedMediaChangesBlock(
    private val resultRef: Ref.ObjectRef<ScanImportResult>,
    private val repository: EzLedgerRepository,
    private val claimed: List<MediaChangeQueueEntity>
) {
    suspend operator fun invoke() {
        try {
            val scanResult: ScanImportResult = repository.scanChangedMediaUris(claimed.map { item -> item.sourceUri })
            val completedAt = System.currentTimeMillis()
            claimed.forEach { item ->
                repository.mediaChangeQueueDao.completeClaim(item.id, item.observedAt, completedAt)
            }
            resultRef.element = scanResult
        } catch (error: Throwable) {
            // After the third attempt the claimed changes are given up on.
            val nextAttempt = (claimed.maxOfOrNull { item -> item.attemptCount } ?: 0) + 1
            repository.mediaChangeQueueDao.markFailedOrPending(
                claimed.map { item -> item.id },
                if (nextAttempt >= 3) "FAILED" else "PENDING",
                error.message.orEmpty().take(300)
            )
            throw error
        }
    }
}
