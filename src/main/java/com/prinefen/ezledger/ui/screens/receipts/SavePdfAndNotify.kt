/*
 * Copies a PDF file to a chosen URI on the report dispatcher and reports the result in a long
 * toast.
 */
package com.prinefen.ezledger.ui.screens.receipts

import android.content.Context
import android.net.Uri
import android.widget.Toast

import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.export.ReportTaskDispatcher

import java.io.File

import kotlinx.coroutines.withContext

internal suspend fun savePdfAndNotify(context: Context, destination: Uri, source: File) {
    // Any failure, including savePdfTo's missing-stream error, becomes an error toast that prefers
    // the exception's own message.
    runCatching {
        withContext(ReportTaskDispatcher.dispatcher) {
            savePdfTo(context, destination, source)
        }
    }.onSuccess {
        Toast.makeText(context, I18n.t("receipt.pdf_saved"), Toast.LENGTH_LONG).show()
    }.onFailure { error ->
        Toast.makeText(context, error.message ?: I18n.t("receipt.pdf_save_failed"), Toast.LENGTH_LONG).show()
    }
}
