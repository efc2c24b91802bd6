/*
 * Switches one media file to a chosen material type, then closes the preview and reloads the paged
 * import list. The repository call runs on the IO dispatcher, and the toasts and state changes
 * stay on the caller's context. Any thrown error is logged and shown as a long toast instead of
 * being rethrown. The changingFileType flag is reset in every outcome.
 */
package com.prinefen.ezledger.ui.screens.imports

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.paging.compose.LazyPagingItems
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.data.local.ImportItemRow
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun changeFileType(
    linkedFilterActive: Boolean,
    onLinkedFilterInvalidated: () -> Unit,
    pagingItems: LazyPagingItems<ImportItemRow>,
    context: Context,
    media: com.prinefen.ezledger.data.local.entity.MediaFileEntity,
    repository: EzLedgerRepository,
    target: MaterialType,
    previewMedia: MutableState<com.prinefen.ezledger.data.local.entity.MediaFileEntity?>,
    changingFileType: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) {
            repository.forceAsMaterialType(media.id, target)
        }
        // This is only reached if the repository call returned normally, so a failure leaves the
        // preview open.
        previewMedia.value = null
        if (linkedFilterActive) {
            onLinkedFilterInvalidated()
        }
        pagingItems.refresh()
        Toast.makeText(context, I18n.t("import.file_type_updated"), Toast.LENGTH_SHORT).show()
    } catch (error: Throwable) {
        Log.e("ImportScreen", "Failed to change file type for mediaId=${media.id}", error)
        Toast.makeText(context, I18n.t("error.update_failed"), Toast.LENGTH_LONG).show()
    } finally {
        changingFileType.value = false
    }
}
