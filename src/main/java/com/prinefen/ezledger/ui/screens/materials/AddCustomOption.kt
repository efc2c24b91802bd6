/*
 * Forwards an option type and value unchanged to the repository to add a custom option.
 */
package com.prinefen.ezledger.ui.screens.materials

import com.prinefen.ezledger.data.repository.EzLedgerRepository

internal suspend fun addCustomOption(
    repository: EzLedgerRepository,
    optionType: String,
    value: String,
) {
    repository.addCustomOption(optionType, value)
}
