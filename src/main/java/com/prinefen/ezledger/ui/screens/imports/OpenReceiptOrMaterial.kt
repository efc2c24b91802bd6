/*
 * Looks up a receipt id for the media on the IO dispatcher. If one is found, it calls onReceipt
 * with that id. If the lookup gives null, it calls onMaterial with the original media id.
 */
package com.prinefen.ezledger.ui.screens.imports

import com.prinefen.ezledger.data.repository.EzLedgerRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun openReceiptOrMaterial(
    onReceipt: (Long) -> Unit,
    onMaterial: (Long) -> Unit,
    mediaId: Long,
    repository: EzLedgerRepository
) {
    val detailReceiptId = withContext(Dispatchers.IO) {
        ensureDetailReceiptId(
            repository = repository,
            mediaId = mediaId
        )
    }
    if (detailReceiptId != null) {
        onReceipt(detailReceiptId)
    } else {
        onMaterial(mediaId)
    }
}
