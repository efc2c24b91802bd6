/*
 * Stores an inline edit of amount and merchant for one media item.
 */
package com.prinefen.ezledger.ui.screens.imports

import com.prinefen.ezledger.data.repository.EzLedgerRepository

internal suspend fun saveMaterialEdit(
    repository: EzLedgerRepository,
    mediaId: Long,
    amountMinor: Long?,
    seller: String?
) {
    // Null or blank sellers skip the merchant option but are still passed to the update.
    if (!seller.isNullOrBlank()) {
        repository.addCustomOption("MERCHANT", seller)
    }
    repository.updateMaterialInline(
        mediaId = mediaId,
        amountMinor = amountMinor,
        merchant = seller
    )
}
