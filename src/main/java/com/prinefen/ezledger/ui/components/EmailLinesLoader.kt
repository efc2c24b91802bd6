/*
 * Reads plain-text lines from a URI with maxLines = 30; any thrown failure yields an empty list.
 */
package com.prinefen.ezledger.ui.components

import android.content.Context

private class EmailLinesLoader(
    private val context: Context,
    private val uri: String
) {
    suspend fun load(): List<String> {
        return runCatching {
        readPlainLines(openInput(context, uri), maxLines = 30)
        }.getOrDefault(emptyList())
    }
}
