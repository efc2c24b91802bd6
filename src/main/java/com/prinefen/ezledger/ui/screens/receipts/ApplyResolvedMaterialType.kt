/*
 * Looks up a media file's resolved material type on the IO dispatcher, copies it into both the
 * current and selected state, then marks that file as awaiting a type choice.
 */
package com.prinefen.ezledger.ui.screens.receipts

import androidx.compose.runtime.MutableState
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun applyResolvedMaterialType(
    item: MediaFileEntity,
    repository: EzLedgerRepository,
    currentMaterialType: MutableState<MaterialType>,
    selectedMaterialType: MutableState<MaterialType>,
    pendingTypeMedia: MutableState<MediaFileEntity?>,
) {
    // Only the lookup runs on IO; the three state writes run back on the caller's context.
    val resolved = withContext(Dispatchers.IO) { repository.resolveMaterialType(item.id) }
    currentMaterialType.value = resolved
    selectedMaterialType.value = resolved
    pendingTypeMedia.value = item
}
