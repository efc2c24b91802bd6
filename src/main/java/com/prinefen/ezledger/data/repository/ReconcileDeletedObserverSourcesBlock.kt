/*
 * Checks each existing media row whose source was not seen in the latest scan. If that source is
 * now MISSING, the row becomes snapshot-only when a distinct preview URI is still readable,
 * otherwise it is marked source-missing. Each outcome increments the caller's shared counter.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import kotlin.jvm.internal.Ref

internal class ReconcileDeletedObserverSourcesBlock(
    private val existingRows: List<MediaFileEntity>,
    private val scannedUris: Set<String>,
    private val repository: EzLedgerRepository,
    private val now: Long,
    private val snapshotOnly: Ref.IntRef,
    private val missingPreserved: Ref.IntRef
) {
    suspend operator fun invoke() {
        existingRows.forEach { row ->
            val sourceUri = row.sourceUri.ifBlank { row.uri }
            val wasScanned = sourceUri in scannedUris
            if (wasScanned) return@forEach
            // Unscanned sources in any state other than MISSING leave the row untouched.
            if (repository.sourceAccessState(sourceUri) == SourceAccessState.MISSING) {
                // A separate, still readable copy keeps the row as a snapshot.
                val previewUri = row.uri
                    .takeIf { it.isNotBlank() && it != sourceUri }
                    ?.takeIf { repository.sourceAccessState(it) == SourceAccessState.READABLE }
                if (previewUri != null) {
                    repository.mediaDao.markSnapshotOnly(row.id, now)
                    snapshotOnly.element += 1
                } else {
                    repository.mediaDao.markSourceMissingById(row.id, now)
                    missingPreserved.element += 1
                }
            }
        }
    }
}
