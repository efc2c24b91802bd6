/*
 * Passes the value unchanged to the repository's addCustomOption under the key SUBJECT, suspending
 * meanwhile.
 */
package com.prinefen.ezledger.ui.screens.receipts

import com.prinefen.ezledger.data.repository.EzLedgerRepository

internal suspend fun addSubjectOption(repository: EzLedgerRepository, value: String) {
    repository.addCustomOption("SUBJECT", value)
}
