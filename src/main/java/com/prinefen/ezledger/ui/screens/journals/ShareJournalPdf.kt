/*
 * Passes a journal PDF file and context unchanged to JournalPdfExporter for sharing.
 */
package com.prinefen.ezledger.ui.screens.journals

import android.content.Context

import com.prinefen.ezledger.export.JournalPdfExporter

import java.io.File

internal fun shareJournalPdf(
    context: Context,
    file: File
) {
    JournalPdfExporter.share(context, file)
}
