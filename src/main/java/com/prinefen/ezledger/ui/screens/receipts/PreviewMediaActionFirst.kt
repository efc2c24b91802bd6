/*
 * Click handler that, when invoked, makes the given media the current value of the shared
 * previewMedia state.
 */
package com.prinefen.ezledger.ui.screens.receipts

import androidx.compose.runtime.MutableState

import com.prinefen.ezledger.data.local.entity.MediaFileEntity

internal class PreviewMediaActionFirst(
    private val media: MediaFileEntity,
    private val previewMedia: MutableState<MediaFileEntity?>
) : () -> Unit {
    override fun invoke() {
        previewMedia.value = media
    }
}
