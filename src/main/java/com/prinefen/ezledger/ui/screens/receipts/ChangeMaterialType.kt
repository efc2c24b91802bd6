/*
 * Forces a media file to a new material type on the IO dispatcher, then drops the pending type
 * choice and the preview selection and shows a confirmation toast.
 */
package com.prinefen.ezledger.ui.screens.receipts

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.data.local.ReceiptListRow
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun changeMaterialType(
    context: Context,
    media: MediaFileEntity,
    row: ReceiptListRow,
    target: MaterialType,
    onBackToReceipts: () -> Unit,
    repository: EzLedgerRepository,
    pendingTypeMedia: MutableState<MediaFileEntity?>,
    previewStartMediaId: MutableState<Long?>,
    previewMediaItems: MutableState<List<MediaFileEntity>>,
    changingMaterialType: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) {
            repository.forceAsMaterialType(media.id, target)
        }
        // These resets and the toast run only if the repository call returned; a thrown error
        // skips them and propagates to the caller.
        pendingTypeMedia.value = null
        previewStartMediaId.value = null
        previewMediaItems.value = emptyList()
        Toast.makeText(context, I18n.t("import.file_type_updated"), Toast.LENGTH_SHORT).show()
        // The shown receipt itself is no longer a receipt, so leave the detail screen.
        if (media.id == row.media.id && target != MaterialType.RECEIPT) {
            onBackToReceipts()
        }
    } finally {
        // Runs on success, failure and cancellation alike, so the busy flag does not stay set once
        // this call ends.
        changingMaterialType.value = false
    }
}
