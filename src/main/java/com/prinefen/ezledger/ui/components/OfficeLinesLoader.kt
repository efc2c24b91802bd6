/*
 * Reads lines through a reader chosen by the spreadsheet flag and extension; any thrown failure
 * gives an empty list.
 */
package com.prinefen.ezledger.ui.components

import android.content.Context

private class OfficeLinesLoader(
    private val displayName: String,
    private val isExcel: Boolean,
    private val context: Context,
    private val uri: String
) {
    suspend fun load(): List<String> {
        return runCatching {
            // "Q1.CSV" gives "csv" and the plain-text path; a dotless name never matches csv.
            val ext = displayName.substringAfterLast('.', "").lowercase()
            when {
                isExcel && ext == "csv" -> readPlainLines(openInput(context, uri))
                isExcel -> readXlsxLines(openInput(context, uri))
                else -> readDocxLines(openInput(context, uri))
            }
        }.getOrDefault(emptyList())
    }
}
