/*
 * Forwards a receipt id, date and amount unchanged to the repository's receipt-card update.
 */
package com.prinefen.ezledger.ui.screens.imports

import com.prinefen.ezledger.data.repository.EzLedgerRepository

internal suspend fun updateReceiptCardOnDuplicate(
    repository: EzLedgerRepository,
    receiptId: Long,
    date: Long,
    amount: Long
) {
    repository.updateReceiptCard(
        receiptId,
        date,
        amount
    )
}
