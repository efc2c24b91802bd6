/*
 * Suspending wrapper that returns readPlainPreview's string for the given media unchanged.
 */
package com.prinefen.ezledger.ui.components

import android.content.Context
import com.prinefen.ezledger.data.local.entity.MediaFileEntity

suspend fun loadPlainPreview(context: Context, media: MediaFileEntity): String = readPlainPreview(context, media)
