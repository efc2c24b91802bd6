/*
 * Resumes the repository's import after login on the IO dispatcher and reports the result in
 * toasts. When explicitRequest is false, only a positive queued count is shown, and empty results
 * and failures stay silent. When it is true, the messages match the confirm-import flow.
 */
package com.prinefen.ezledger

import android.widget.Toast
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun resumeImportCoroutine(activity: MainActivity, repository: EzLedgerRepository, explicitRequest: Boolean) {
    runCatching {
        withContext(Dispatchers.IO) {
            resumeImportLambda(repository, explicitRequest)
        }
    }.onSuccess { count ->
        if (count > 0) {
            activity.showCenteredToast(I18n.t("import.files_queued", "count" to count), Toast.LENGTH_LONG)
        } else if (explicitRequest) {
            activity.showCenteredToast(I18n.t("import.no_new_files"), Toast.LENGTH_LONG)
        }
    }.onFailure { throwable ->
        if (explicitRequest) {
            // The exception message is cut to 80 characters. A null message is replaced by a
            // permission hint.
            val message = throwable.message?.take(80) ?: I18n.t("import.check_permission")
            activity.showCenteredToast(I18n.t("import.failed", "message" to message), Toast.LENGTH_LONG)
        }
    }
}
