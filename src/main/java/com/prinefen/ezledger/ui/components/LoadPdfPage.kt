/*
 * Reads the MutableIntState's value once, at call time, and renders that page; later changes to
 * the state don't affect this call.
 */
package com.prinefen.ezledger.ui.components

import android.content.Context
import androidx.compose.runtime.MutableIntState

internal suspend fun loadPdfPage(context: Context, uri: String, pageIndex: MutableIntState): PdfPageData = renderPdfPage(context, uri, pageIndex.intValue)
