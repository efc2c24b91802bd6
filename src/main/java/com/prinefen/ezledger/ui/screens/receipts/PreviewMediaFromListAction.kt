/*
 * Callback object that, when run, stores its media in the shared previewMedia state and overwrites
 * whatever that state held.
 */
package com.prinefen.ezledger.ui.screens.receipts

import androidx.compose.runtime.MutableState

import com.prinefen.ezledger.data.local.entity.MediaFileEntity

internal class PreviewMediaFromListAction(
    private val media: MediaFileEntity,
    private val previewMedia: MutableState<MediaFileEntity?>,
) : () -> Unit {
    override fun invoke() {
        previewMedia.value = media
    }
}
