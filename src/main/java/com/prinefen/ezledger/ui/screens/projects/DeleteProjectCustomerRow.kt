/*
 * Removes one project or customer option through the repository, identified by the mode's option
 * type plus the row's id and name.
 */
package com.prinefen.ezledger.ui.screens.projects

import com.prinefen.ezledger.data.local.ProjectCustomerSummary
import com.prinefen.ezledger.data.repository.EzLedgerRepository

internal suspend fun deleteProjectCustomerRow(
    repository: EzLedgerRepository,
    mode: DirectoryMode,
    row: ProjectCustomerSummary
) {
    repository.deleteCustomOption(mode.optionType, row.id, row.name)
}
