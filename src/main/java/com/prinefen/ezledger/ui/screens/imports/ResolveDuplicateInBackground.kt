/*
 * Sends a duplicate resolution to the IO dispatcher and picks the repository call by media kind,
 * passing keepOnlyThis through as keepNew.
 */
package com.prinefen.ezledger.ui.screens.imports

import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.data.repository.EzLedgerRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ResolveDuplicateInBackground(
    repository: EzLedgerRepository,
    mediaId: Long,
    kind: MediaKind,
    keepOnlyThis: Boolean
) {
    // The caller suspends here and continues only after the repository call has returned.
    withContext(Dispatchers.IO) {
        // Images and receipts use media duplicate resolution; other kinds are resolved as file duplicates.
        if (kind != MediaKind.IMAGE && kind != MediaKind.RECEIPT) {
            repository.resolveFileDuplicate(
                mediaId = mediaId,
                keepNew = keepOnlyThis
            )
        } else {
            repository.resolveDuplicate(
                mediaId = mediaId,
                keepNew = keepOnlyThis
            )
        }
    }
}
