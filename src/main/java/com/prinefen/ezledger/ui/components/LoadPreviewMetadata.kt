/*
 * Suspending wrapper returning readPreviewMetadata's list of string pairs for the current media
 * without changing it.
 */
package com.prinefen.ezledger.ui.components

import android.content.Context
import com.prinefen.ezledger.data.local.entity.MediaFileEntity

suspend fun loadPreviewMetadata(context: Context, currentMedia: MediaFileEntity): List<Pair<String, String>> = readPreviewMetadata(context, currentMedia)
