/*
 * Pinch and drag gestures update the caller-held scale and offset state; scale stays between 1 and
 * 6, and the pan is dropped near 1.
 */
package com.prinefen.ezledger.ui.screens.receipts

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectZoomGestures(
    scale: MutableState<Float>,
    offset: MutableState<Offset>
) {
    detectTransformGestures(panZoomLock = false) { _, pan, zoom, _ ->
        val oldScale = scale.value
        // Zoom is a per-event factor, so scale compounds: 4 times 2 gives 8, clamped to 6.
        val newScale = (oldScale * zoom).coerceIn(1f, 6f)
        scale.value = newScale
        // Reset panning once the image is back at (roughly) its original size
        offset.value = if (newScale <= 1.01f) Offset.Zero else offset.value + pan
    }
}
