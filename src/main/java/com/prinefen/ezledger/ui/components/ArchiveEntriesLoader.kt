/*
 * Defers listing zip entry names for a URI and display name to a suspending load().
 */
package com.prinefen.ezledger.ui.components

import android.content.Context

private class ArchiveEntriesLoader(
    private val context: Context,
    private val uri: String,
    private val displayName: String
) {
    suspend fun load(): List<String> = readZipEntryNames(context, uri, displayName)
}
