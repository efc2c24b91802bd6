/*
 * Asks the repository which material type applies to a media item and returns it without caching
 * or fallback.
 */
package com.prinefen.ezledger.ui.screens.materials

import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.data.repository.EzLedgerRepository

internal suspend fun loadMaterialType(
    repository: EzLedgerRepository,
    mediaId: Long,
): MaterialType = repository.resolveMaterialType(mediaId)
