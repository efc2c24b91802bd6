/*
 * Passes the value unchanged to the repository's addCustomOption under the key PROJECT, suspending
 * meanwhile.
 */
package com.prinefen.ezledger.ui.screens.receipts

import com.prinefen.ezledger.data.repository.EzLedgerRepository

internal suspend fun addProjectOption(repository: EzLedgerRepository, value: String) {
    repository.addCustomOption("PROJECT", value)
}
