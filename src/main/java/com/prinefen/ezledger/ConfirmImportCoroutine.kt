/*
 * Runs the repository's pending-import confirmation and reports the result as a long centered
 * toast: the queued-file count, a no-new-files notice, or a failure message.
 */
package com.prinefen.ezledger

import android.widget.Toast
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun confirmImportCoroutine(activity: MainActivity, repository: EzLedgerRepository) {
    runCatching {
        // Only the repository call moves to the IO dispatcher; withContext returns to the caller's
        // context, so the toasts are shown there.
        withContext(Dispatchers.IO) {
            confirmPendingImportLambda(repository)
        }
    }.onSuccess { count ->
        val message = if (count > 0) {
            I18n.t("import.files_queued", "count" to count)
        } else {
            I18n.t("import.no_new_files")
        }
        activity.showCenteredToast(message, Toast.LENGTH_LONG)
    }.onFailure { throwable ->
        activity.showCenteredToast(I18n.t("import.failed", "message" to (throwable.message?.take(80) ?: I18n.t("import.check_permission"))), Toast.LENGTH_LONG)
    }
}
