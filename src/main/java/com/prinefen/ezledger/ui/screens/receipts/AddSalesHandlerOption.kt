/*
 * Registers the given text as a custom option under the SALES_HANDLER category.
 */
package com.prinefen.ezledger.ui.screens.receipts

import com.prinefen.ezledger.data.repository.EzLedgerRepository

internal suspend fun addSalesHandlerOption(
    repository: EzLedgerRepository,
    value: String
) {
    repository.addCustomOption("SALES_HANDLER", value)
}
