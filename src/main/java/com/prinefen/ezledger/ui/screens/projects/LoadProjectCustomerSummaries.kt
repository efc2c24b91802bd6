/*
 * Reads one snapshot of project or customer summaries by mode.
 */
package com.prinefen.ezledger.ui.screens.projects

import com.prinefen.ezledger.data.local.ProjectCustomerSummary
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import kotlinx.coroutines.flow.first

internal suspend fun loadProjectCustomerSummaries(
    mode: DirectoryMode,
    repository: EzLedgerRepository
): List<ProjectCustomerSummary> =
    if (mode == DirectoryMode.PROJECT) repository.projectSummaries().first()
    else repository.customerSummaries().first()
