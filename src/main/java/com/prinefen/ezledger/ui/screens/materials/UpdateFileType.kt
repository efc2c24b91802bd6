/*
 * Changes a media item's material type on the IO dispatcher and reports the outcome with a toast.
 * runCatching turns a thrown error into a failure result instead of letting it escape. On success
 * the preview and type dialog are closed and a short toast is shown; on failure a long toast is
 * shown. The in-progress flag is reset after either outcome.
 */
package com.prinefen.ezledger.ui.screens.materials

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.data.repository.EzLedgerRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun updateFileType(
    context: Context,
    repository: EzLedgerRepository,
    mediaId: Long,
    selectedTypeDelegate: MutableState<MaterialType>,
    showPreviewDelegate: MutableState<Boolean>,
    showTypeDialogDelegate: MutableState<Boolean>,
    changingTypeDelegate: MutableState<Boolean>,
) {
    val result =
        runCatching {
            withContext(Dispatchers.IO) {
                forceMaterialType(repository, mediaId, selectedTypeDelegate)
            }
        }
    // withContext has returned by now, so these state changes and the toast run in the caller's
    // context, not on IO.
    result.onSuccess {
        showPreviewDelegate.value = false
        showTypeDialogDelegate.value = false
        Toast
            .makeText(context, I18n.t("import.file_type_updated"), Toast.LENGTH_SHORT)
            .show()
    }
    result.onFailure {
        Toast
            .makeText(context, I18n.t("error.update_failed"), Toast.LENGTH_LONG)
            .show()
    }
    // Reset after both branches, so the flag is cleared whether the update succeeded or failed.
    changingTypeDelegate.value = false
}
