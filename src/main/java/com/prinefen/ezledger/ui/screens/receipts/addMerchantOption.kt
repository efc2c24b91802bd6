/*
 * Passes the value, unchecked and untrimmed, to the repository's addCustomOption under the key
 * MERCHANT.
 */
package com.prinefen.ezledger.ui.screens.receipts

import com.prinefen.ezledger.data.repository.EzLedgerRepository

internal suspend fun addMerchantOption(repository: EzLedgerRepository, value: String) {
    repository.addCustomOption("MERCHANT", value)
}
