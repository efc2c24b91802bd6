/*
 * Copies an exported journal PDF to the chosen URI and shows a toast for success or failure.
 */
package com.prinefen.ezledger.ui.screens.journals

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.prinefen.ezledger.export.JournalPdfExporter
import java.io.File

internal suspend fun copyJournalPdfTask(
    context: Context,
    file: File,
    uri: Uri,
    setPendingExport: (File?) -> Unit,
) {
    runCatching {
        JournalPdfExporter.copyToUri(context, file, uri)
    }.onSuccess {
        Toast.makeText(context, "PDF已保存", Toast.LENGTH_SHORT).show()
    }.onFailure {
        Toast.makeText(context, "PDF保存失败", Toast.LENGTH_LONG).show()
    }
    // Runs whether or not the copy worked, so the pending file is dropped either way.
    setPendingExport(null)
}
