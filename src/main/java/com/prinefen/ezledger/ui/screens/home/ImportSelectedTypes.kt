/*
 * Imports the requested material types from a coroutine, but first checks login and an active app
 * session. isImporting is set before any check and cleared on every exit, including the early
 * returns. The repository scan runs on the IO dispatcher, and its changed count chooses the toast.
 * The caller is then moved to the tab of the first matching auto-import type.
 */
package com.prinefen.ezledger.ui.screens.home

import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.ImportTab
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.showCenteredToast
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importSelectedTypes(
    isLoggedIn: Boolean,
    onLoginRequired: () -> Unit,
    repository: EzLedgerRepository,
    context: android.content.Context,
    onImportTab: (ImportTab) -> Unit,
    isImporting: MutableState<Boolean>,
    requestedTypes: Set<MaterialType>,
) {
    isImporting.value = true
    // Login is needed only when the repository says so, and a logged-in user is still checked for
    // a live session below.
    val requiresLogin = withContext(Dispatchers.IO) { repository.importRequiresLogin() }
    if (requiresLogin && !isLoggedIn) {
        isImporting.value = false
        onLoginRequired()
        return
    }
    if (isLoggedIn && !repository.ensureAppSessionActive()) {
        isImporting.value = false
        Toast.makeText(context, I18n.t("account.session_expired"), Toast.LENGTH_LONG).show()
        onLoginRequired()
        return
    }
    context.showCenteredToast(I18n.t("import.importing_selected"), Toast.LENGTH_SHORT)
    try {
        val changed = withContext(Dispatchers.IO) {
            repository.scanAndConfirmImportTypes(requestedTypes)
        }
        context.showCenteredToast(
            if (changed > 0) I18n.t("import.files_queued", "count" to changed) else I18n.t("import.no_new_files"),
            Toast.LENGTH_LONG,
        )
        // The tab follows HomeAutoImportTypes order, not set order; an empty or unmatched set
        // falls back to the receipt tab.
        val targetTab = HomeAutoImportTypes.firstOrNull { it in requestedTypes }?.tab ?: ImportTab.RECEIPT
        onImportTab(targetTab)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // Messages are cut to 80 characters; an exception without a message shows the permission
        // hint instead.
        val detail = e.message?.take(80) ?: I18n.t("import.check_permission")
        context.showCenteredToast(I18n.t("import.failed", "message" to detail), Toast.LENGTH_LONG)
    } finally {
        isImporting.value = false
    }
}
