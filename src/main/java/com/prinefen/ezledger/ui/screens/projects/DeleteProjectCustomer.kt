/*
 * Deletes a directory entry on the IO dispatcher, then updates screen state: success clears the
 * pending deletion, returns to page one and triggers a reload; failure shows the exception's
 * message or a translated fallback.
 */
package com.prinefen.ezledger.ui.screens.projects

import androidx.compose.runtime.MutableState
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.data.local.ProjectCustomerSummary
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteProjectCustomer(
    repository: EzLedgerRepository,
    mode: DirectoryMode,
    summary: ProjectCustomerSummary,
    deleting: MutableState<ProjectCustomerSummary?>,
    currentPage: MutableState<Int>,
    directoryReloadToken: MutableState<Int>,
    editError: MutableState<String?>
) {
    // withContext runs the repository call on the IO dispatcher and resumes here afterwards, so
    // the state writes below happen back on the caller's context.
    runCatching { withContext(Dispatchers.IO) { deleteProjectCustomerRow(repository, mode, summary) } }
        .onSuccess {
            deleting.value = null
            currentPage.value = 1
            // Bumping the token makes the directory list reload
            directoryReloadToken.value = directoryReloadToken.value + 1
        }.onFailure { editError.value = it.message ?: I18n.t("error.update_failed") }
}
