package com.prinefen.ezledger.ui.components

import android.content.Context
import android.graphics.Bitmap

import com.prinefen.ezledger.domain.ai.BitmapDecoder

private class FallbackBitmapLoader(
    private val context: Context,
    private val uri: String
) {
    suspend fun load(): Bitmap? {
        // Decode failures return null instead of throwing; decoding is requested with maxEdge =
        // 320.
        return runCatching {
        BitmapDecoder.decode(context, uri, maxEdge = 320)
        }.getOrNull()
    }
}
