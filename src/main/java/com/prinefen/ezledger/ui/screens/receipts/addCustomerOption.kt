/*
 * Passes the value, unchecked and untrimmed, to the repository's addCustomOption under the key
 * CUSTOMER.
 */
package com.prinefen.ezledger.ui.screens.receipts

import com.prinefen.ezledger.data.repository.EzLedgerRepository

internal suspend fun addCustomerOption(repository: EzLedgerRepository, value: String) {
    repository.addCustomOption("CUSTOMER", value)
}
