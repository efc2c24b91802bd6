/*
 * Reads a media record for preview off the caller's thread, then stores the result in the given
 * Compose state so readers of it recompose.
 */
package com.prinefen.ezledger.ui.screens.categories

import androidx.compose.runtime.MutableState
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadPreviewMediaSecond(
    repository: EzLedgerRepository,
    mediaId: Long,
    previewMedia: MutableState<MediaFileEntity?>,
) {
    // Only the repository call moves to the IO dispatcher.
    previewMedia.value = withContext(Dispatchers.IO) {
        repository.mediaForPreview(mediaId)
    }
}
