/*
 * Passes the value, unchecked and untrimmed, to the repository's addCustomOption under the key
 * PAYMENT_CURRENCY.
 */
package com.prinefen.ezledger.ui.screens.receipts

import com.prinefen.ezledger.data.repository.EzLedgerRepository

internal suspend fun addPaymentCurrencyOption(repository: EzLedgerRepository, value: String) {
    repository.addCustomOption("PAYMENT_CURRENCY", value)
}
