/*
 * Decodes an image from a file path or a content URI into a software bitmap downsampled toward a
 * requested longest edge. On API 28 and above it uses ImageDecoder and falls back to BitmapFactory
 * only for decode failures. Below API 28 it uses BitmapFactory only, with one pass for bounds and
 * a second for pixels.
 */
package com.prinefen.ezledger.domain.ai

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import java.io.File
import java.util.Locale
import kotlin.math.ceil

object BitmapDecoder {
    fun decode(context: Context, uriString: String, maxEdge: Int): Bitmap {
        val uri = Uri.parse(uriString)
        // The floor of 64 also keeps the sample-size divisions from dividing by zero.
        val targetEdge = maxEdge.coerceAtLeast(64)
        if (Build.VERSION.SDK_INT >= 28) {
            return try {
                val source = when (uri.scheme?.lowercase(Locale.ROOT)) {
                    // A URI without a scheme is treated as a plain file path.
                    null, "file" -> ImageDecoder.createSource(File(uri.path ?: uriString))
                    else -> ImageDecoder.createSource(context.contentResolver, uri)
                }
                ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                    // For example, a 4000-pixel edge with a target of 1800 gives ceil(2.22) = 3,
                    // so the result is about 1334 pixels.
                    val largest = maxOf(info.size.width, info.size.height).coerceAtLeast(1)
                    decoder.setTargetSampleSize(
                        ceil(largest.toDouble() / targetEdge).toInt().coerceAtLeast(1)
                    )
                }
            } catch (throwable: Throwable) {
                // Any DecodeException or an "Input was incomplete" message triggers the fallback,
                // and the original error is rethrown if the fallback also yields nothing.
                val incompleteHeic = throwable is ImageDecoder.DecodeException ||
                    throwable.message.orEmpty().contains("Input was incomplete", ignoreCase = true)
                if (incompleteHeic) {
                    decodeWithBitmapFactory(context, uri, targetEdge)
                        ?: throw throwable
                } else {
                    throw throwable
                }
            }
        }
        // Below API 28 an undecodable image raises an IllegalStateException.
        return decodeWithBitmapFactory(context, uri, targetEdge) ?: error("无法读取图片")
    }

    private fun decodeWithBitmapFactory(context: Context, uri: Uri, maxEdge: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The bounds pass reads only the dimensions and consumes the stream, so the stream is
        // opened again for the real decode.
        openStream(context, uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val largest = maxOf(bounds.outWidth, bounds.outHeight).coerceAtLeast(1)
        // BitmapFactory may round this down to a power of two, so the result can exceed maxEdge; 3
        // becomes 2 and yields 2000 pixels from 4000.
        val sampleSize = ceil(largest.toDouble() / maxEdge).toInt().coerceAtLeast(1)
        val options = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        return openStream(context, uri)?.use { BitmapFactory.decodeStream(it, null, options) }
    }

    private fun openStream(context: Context, uri: Uri) =
        when (uri.scheme?.lowercase(Locale.ROOT)) {
            null, "file" -> File(uri.path ?: uri.toString()).inputStream()
            else -> context.contentResolver.openInputStream(uri)
        }
}
