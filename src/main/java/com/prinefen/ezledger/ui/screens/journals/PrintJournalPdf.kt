/*
 * Passes a journal PDF file and context unchanged to JournalPdfExporter for printing.
 */
package com.prinefen.ezledger.ui.screens.journals

import android.content.Context

import com.prinefen.ezledger.export.JournalPdfExporter

import java.io.File

internal fun printJournalPdf(
    context: Context,
    file: File
) {
    JournalPdfExporter.print(context, file)
}
