/*
 * Reads plain-text lines from a URI, returning an empty list if opening or reading throws.
 */
package com.prinefen.ezledger.ui.components

import android.content.Context

internal class TextLinesLoader(
    private val context: Context,
    private val uri: String
) {
    suspend fun load(): List<String> {
        return runCatching {
            readPlainLines(openInput(context, uri))
        }.getOrDefault(emptyList())
    }
}
