/*
 * Uses the same reader as loadPlainPreview but keeps at most the first 30000 characters; shorter
 * text is returned whole.
 */
package com.prinefen.ezledger.ui.components

import android.content.Context
import com.prinefen.ezledger.data.local.entity.MediaFileEntity

suspend fun loadTextPreview(context: Context, media: MediaFileEntity): String = readPlainPreview(context, media).take(30000)
