/*
 * Looks up a media file's material type by passing the file's id to the repository.
 */
package com.prinefen.ezledger.ui.screens.imports

import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.repository.EzLedgerRepository

internal suspend fun resolveMediaType(repository: EzLedgerRepository, media: MediaFileEntity): MaterialType {
    return repository.resolveMaterialType(media.id)
}
