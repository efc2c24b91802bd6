/*
 * Passes the value, unchecked and untrimmed, to the repository's addCustomOption under the key
 * PURCHASE_ADDRESS.
 */
package com.prinefen.ezledger.ui.screens.receipts

import com.prinefen.ezledger.data.repository.EzLedgerRepository

internal suspend fun addPurchaseAddressOption(repository: EzLedgerRepository, value: String) {
    repository.addCustomOption("PURCHASE_ADDRESS", value)
}
