/*
 * Streams a file into a content URI with a 128 KiB buffer and returns the bytes copied.
 */
package com.prinefen.ezledger.ui.screens.receipts

import android.content.Context
import android.net.Uri

import com.prinefen.ezledger.core.i18n.I18n

import java.io.File

/**
 * A null output stream throws IllegalStateException with a localized message.
 */
internal fun savePdfTo(context: Context, destination: Uri, source: File): Long =
    context.contentResolver.openOutputStream(destination)?.use { output ->
        source.inputStream().use { input -> input.copyTo(output, bufferSize = 128 * 1024) }
    } ?: error(I18n.t("receipt.write_destination_failed"))
