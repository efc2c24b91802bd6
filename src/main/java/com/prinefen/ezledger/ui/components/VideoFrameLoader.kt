/*
 * Defers grabbing a video frame bitmap for a URI to a suspending load().
 */
package com.prinefen.ezledger.ui.components

import android.content.Context
import android.graphics.Bitmap

private class VideoFrameLoader(
    private val context: Context,
    private val uri: String
) {
    suspend fun load(): Bitmap? = renderVideoFrame(context, uri)
}
