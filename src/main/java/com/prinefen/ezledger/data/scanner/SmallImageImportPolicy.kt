/*
 * Flags images too small to import, either by byte size or by pixel edge. The Uri and File
 * overloads reject on size alone before opening anything. Otherwise they read only the image
 * bounds, swallowing decode errors, and defer to the numeric overload.
 */
package com.prinefen.ezledger.data.scanner

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File

object SmallImageImportPolicy {
    const val MIN_FILE_BYTES = 10_240L
    const val MIN_PIXEL_EDGE = 20

    fun shouldIgnore(
        sizeBytes: Long,
        width: Int,
        height: Int
    ): Boolean {
        // Only positive values are compared, so an unknown size of zero, or bounds that could not
        // be read, never cause rejection. For example, a 5,000-byte file or a 19-pixel edge is
        // ignored.
        return (sizeBytes in 1 until MIN_FILE_BYTES) ||
            (width in 1 until MIN_PIXEL_EDGE) ||
            (height in 1 until MIN_PIXEL_EDGE)
    }

    fun shouldIgnore(
        context: Context,
        uri: Uri,
        sizeBytes: Long
    ): Boolean {
        if (sizeBytes in 1 until MIN_FILE_BYTES) return true
        val bounds = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        runCatching {
            context.contentResolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(input, null, bounds)
            }
        }
        return shouldIgnore(sizeBytes, bounds.outWidth, bounds.outHeight)
    }

    fun shouldIgnore(
        file: File,
        sizeBytes: Long = file.length()
    ): Boolean {
        if (sizeBytes in 1 until MIN_FILE_BYTES) return true
        val bounds = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        runCatching {
            BitmapFactory.decodeFile(file.absolutePath, bounds)
        }
        return shouldIgnore(sizeBytes, bounds.outWidth, bounds.outHeight)
    }
}
