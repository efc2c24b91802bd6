/*
 * Writes the draft field values to the repository as a directory entry of the mode's option type,
 * reading each state once at call time.
 */
package com.prinefen.ezledger.ui.screens.projects

import androidx.compose.runtime.MutableState
import com.prinefen.ezledger.data.local.ProjectCustomerSummary
import com.prinefen.ezledger.data.repository.EzLedgerRepository

internal suspend fun saveProjectCustomer(
    repository: EzLedgerRepository,
    mode: DirectoryMode,
    current: ProjectCustomerSummary?,
    draftName: MutableState<String>,
    draftStart: MutableState<Long>,
    draftEnd: MutableState<Long>,
    draftAdvisor: MutableState<String>
) {
    repository.saveDirectoryEntry(
        type = mode.optionType,
        id = current?.id,
        previousName = current?.name.orEmpty(),
        name = draftName.value,
        startDate = draftStart.value,
        endDate = draftEnd.value,
        advisorName = draftAdvisor.value
    )
}
