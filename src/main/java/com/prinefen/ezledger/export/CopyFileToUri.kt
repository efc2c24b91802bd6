/*
 * Copies a local file into a content Uri on the IO dispatcher and returns the number of bytes
 * copied.
 */
package com.prinefen.ezledger.export

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.io.File
import java.io.FileInputStream

suspend fun copyToUri(context: Context, uri: Uri, file: File): Long = withContext(Dispatchers.IO) {
    // Mode "w" opens the destination for writing; a null stream is turned into an error.
    val output = context.contentResolver.openOutputStream(uri, "w")
        ?: error("Unable to open export destination")
    // Both streams are closed even if copying throws, and a 128 KiB buffer is used.
    output.use { out -> FileInputStream(file).use { input -> input.copyTo(out, 128 * 1024) } }
}
