/*
 * Detaches one media file from a receipt through the repository, then drops its caption and clears
 * the caller's pending-detach and preview state before showing a short localized toast.
 */
package com.prinefen.ezledger.ui.screens.receipts

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.repository.EzLedgerRepository

internal suspend fun cancelMediaAssociation(
    repository: EzLedgerRepository,
    receiptId: Long,
    media: MediaFileEntity,
    captions: SnapshotStateMap<Long, String>,
    context: Context,
    pendingDetachMedia: MutableState<MediaFileEntity?>,
    previewStartMediaId: MutableState<Long?>,
    previewMediaItems: MutableState<List<MediaFileEntity>>
) {
    // UI state below is cleared only after this suspending call returns; if it throws, captions
    // and preview stay unchanged.
    repository.removeAssociation(receiptId, media.id)
    captions.remove(media.id)
    // Clearing all three states together resets the confirmation and preview.
    pendingDetachMedia.value = null
    previewStartMediaId.value = null
    previewMediaItems.value = emptyList()
    Toast.makeText(context, I18n.t("receipt.association_cancelled"), Toast.LENGTH_SHORT).show()
}
