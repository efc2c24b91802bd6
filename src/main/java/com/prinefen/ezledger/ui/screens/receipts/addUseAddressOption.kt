/*
 * Passes the value, unchecked and untrimmed, to the repository's addCustomOption under the key
 * USE_ADDRESS.
 */
package com.prinefen.ezledger.ui.screens.receipts

import com.prinefen.ezledger.data.repository.EzLedgerRepository

internal suspend fun addUseAddressOption(repository: EzLedgerRepository, value: String) {
    repository.addCustomOption("USE_ADDRESS", value)
}
