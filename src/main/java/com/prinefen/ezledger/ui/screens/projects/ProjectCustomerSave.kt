/*
 * Runs the repository save for a project or customer entry on the IO dispatcher, then updates
 * Compose state: success resets the page, closes the form and bumps the reload token, failure
 * records an error, and the saving flag is cleared either way.
 */
package com.prinefen.ezledger.ui.screens.projects

import androidx.compose.runtime.MutableState
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.data.local.ProjectCustomerSummary
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveProjectCustomer(
    repository: EzLedgerRepository,
    mode: DirectoryMode,
    current: ProjectCustomerSummary?,
    draftName: MutableState<String>,
    draftStart: MutableState<Long>,
    draftEnd: MutableState<Long>,
    draftAdvisor: MutableState<String>,
    currentPage: MutableState<Int>,
    adding: MutableState<Boolean>,
    editing: MutableState<ProjectCustomerSummary?>,
    directoryReloadToken: MutableState<Int>,
    editError: MutableState<String?>,
    savingEntry: MutableState<Boolean>,
) = runCatching {
    withContext(Dispatchers.IO) {
        // Only this call leaves the caller's thread; the state writes below run back in the
        // caller's context.
        saveProjectCustomer(repository, mode, current, draftName, draftStart, draftEnd, draftAdvisor)
    }
}.onSuccess {
    currentPage.value = 1
    adding.value = false
    editing.value = null
    // Incrementing gives the token a new value on every save, so observers keyed on it reload
    // again.
    directoryReloadToken.value += 1
}.onFailure {
    editError.value = it.message ?: I18n.t("error.update_failed")
}.also {
    // Runs after both outcomes, so the saving flag never stays set.
    savingEntry.value = false
}
