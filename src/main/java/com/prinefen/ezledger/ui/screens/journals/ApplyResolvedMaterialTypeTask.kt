/*
 * Looks up a media file's material type on the IO dispatcher, then hands the result to both the
 * current and selected type setters and marks the file as pending.
 */
package com.prinefen.ezledger.ui.screens.journals

import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun applyResolvedMaterialTypeTask(
    item: MediaFileEntity,
    repository: EzLedgerRepository,
    setCurrentMaterialType: (MaterialType) -> Unit,
    setSelectedMaterialType: (MaterialType) -> Unit,
    setPendingTypeMedia: (MediaFileEntity?) -> Unit,
) {
    // The lookup hits the database, so it runs off the main thread.
    val materialType = withContext(Dispatchers.IO) { resolveMaterialTypeTask(repository, item) }
    setCurrentMaterialType(materialType)
    setSelectedMaterialType(materialType)
    // Called after both type setters, so the pending item is set only once its type values are in
    // place.
    setPendingTypeMedia(item)
}
