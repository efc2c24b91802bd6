/*
 * Stores a value as a custom option of the fixed type "CONTACT" through the repository.
 */
package com.prinefen.ezledger.ui.screens.materials

import com.prinefen.ezledger.data.repository.EzLedgerRepository

internal suspend fun addContactOption(
    repository: EzLedgerRepository,
    value: String
) {
    repository.addCustomOption("CONTACT", value)
}
