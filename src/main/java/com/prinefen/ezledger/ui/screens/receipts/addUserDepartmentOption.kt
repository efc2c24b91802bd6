/*
 * Passes the value, unchecked and untrimmed, to the repository's addCustomOption under the key
 * USER_DEPARTMENT.
 */
package com.prinefen.ezledger.ui.screens.receipts

import com.prinefen.ezledger.data.repository.EzLedgerRepository

internal suspend fun addUserDepartmentOption(repository: EzLedgerRepository, value: String) {
    repository.addCustomOption("USER_DEPARTMENT", value)
}
