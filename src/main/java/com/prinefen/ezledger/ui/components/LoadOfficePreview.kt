/*
 * Suspending wrapper that forwards the context, media and OfficeType to readOfficePreview and
 * returns its string unchanged.
 */
package com.prinefen.ezledger.ui.components

import android.content.Context
import com.prinefen.ezledger.data.local.entity.MediaFileEntity

internal suspend fun loadOfficePreview(context: Context, media: MediaFileEntity, type: OfficeType): String = readOfficePreview(context, media, type)
