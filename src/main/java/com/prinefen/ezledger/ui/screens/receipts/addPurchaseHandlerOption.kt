/*
 * Passes the value, unchecked and untrimmed, to the repository's addCustomOption under the key
 * PURCHASE_HANDLER.
 */
package com.prinefen.ezledger.ui.screens.receipts

import com.prinefen.ezledger.data.repository.EzLedgerRepository

internal suspend fun addPurchaseHandlerOption(repository: EzLedgerRepository, value: String) {
    repository.addCustomOption("PURCHASE_HANDLER", value)
}
