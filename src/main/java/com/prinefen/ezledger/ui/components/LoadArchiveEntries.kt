/*
 * Suspending wrapper that passes the context and media straight to readArchiveEntries and returns
 * its list unchanged.
 */
package com.prinefen.ezledger.ui.components

import android.content.Context
import com.prinefen.ezledger.data.local.entity.MediaFileEntity

suspend fun loadArchiveEntries(context: Context, media: MediaFileEntity): List<String> = readArchiveEntries(context, media)
