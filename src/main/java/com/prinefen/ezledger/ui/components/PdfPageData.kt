/*
 * Bundles a nullable bitmap, a page count and error text, defaulting to null, zero and an empty
 * string.
 */
package com.prinefen.ezledger.ui.components

import android.graphics.Bitmap

internal data class PdfPageData(
    val bitmap: Bitmap? = null,
    val pageCount: Int = 0,
    val error: String = ""
)
