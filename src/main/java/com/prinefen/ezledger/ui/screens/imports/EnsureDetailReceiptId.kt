/*
 * Passes a media id to the repository's receipt-detail projection call and returns its nullable
 * receipt id.
 */
package com.prinefen.ezledger.ui.screens.imports

import com.prinefen.ezledger.data.repository.EzLedgerRepository

internal suspend fun ensureDetailReceiptId(
    repository: EzLedgerRepository,
    mediaId: Long
): Long? {
    return repository.ensureReceiptDetailProjection(mediaId)
}
