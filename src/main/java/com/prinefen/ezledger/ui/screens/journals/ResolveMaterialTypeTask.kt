/*
 * Resolves a media file's material type by its id through the repository; it does no thread
 * switching itself, so callers pick the dispatcher.
 */
package com.prinefen.ezledger.ui.screens.journals

import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.repository.EzLedgerRepository

internal suspend fun resolveMaterialTypeTask(
    repository: EzLedgerRepository,
    item: MediaFileEntity,
): MaterialType =
    repository.resolveMaterialType(item.id)
