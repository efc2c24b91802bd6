/*
 * Defers rendering a PDF's first page to a suspending load().
 */
package com.prinefen.ezledger.ui.components

import android.content.Context
import android.graphics.Bitmap

private class PdfPageLoader(
    private val context: Context,
    private val uri: String
) {
    suspend fun load(): Bitmap? = renderPdfFirstPage(context, uri)
}
