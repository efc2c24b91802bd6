/*
 * Callback that, when invoked, writes its media into the shared previewMedia state and replaces
 * any media shown before.
 */
package com.prinefen.ezledger.ui.screens.receipts

import androidx.compose.runtime.MutableState

import com.prinefen.ezledger.data.local.entity.MediaFileEntity

internal class PreviewMediaAction(
    private val media: MediaFileEntity,
    private val previewMedia: MutableState<MediaFileEntity?>,
) : () -> Unit {
    override fun invoke() {
        previewMedia.value = media
    }
}
