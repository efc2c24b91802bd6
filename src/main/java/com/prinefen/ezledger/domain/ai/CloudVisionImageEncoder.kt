package com.prinefen.ezledger.domain.ai

import android.content.Context
import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.security.MessageDigest

/**
 * Produces a JPEG under a byte limit by decoding at shrinking edge sizes and, for each size,
 * trying falling qualities. The first candidate that fits is returned as a base64 payload with its
 * size and SHA-256 digest. Each decoded bitmap is recycled before the next size is tried.
 */
object CloudVisionImageEncoder {
    /**
     * Sizes run from largest to smallest, so the first fit keeps the highest resolution reached.
     */
    private val edges = intArrayOf(1800, 1600, 1400, 1200, 1000, 900)
    private val qualities = intArrayOf(82, 78, 74, 70)

    /**
     * The default limit is 650 KiB, which is 665,600 bytes.
     */
    fun encode(context: Context, uriString: String, maxBytes: Int = 650 * 1024): CloudVisionImagePayload? {
        if (uriString.isBlank()) return null
        var best: Encoded? = null
        for (edge in edges) {
            // A failed decode skips this edge instead of ending the search.
            val bitmap = runCatching { BitmapDecoder.decode(context, uriString, edge) }.getOrNull()
                ?: continue
            try {
                for (quality in qualities) {
                    val candidate = compress(bitmap, quality)?.let { Encoded(it, bitmap.width, bitmap.height) }
                        ?: continue
                    if (best == null || candidate.bytes.size < best.bytes.size) best = candidate
                    if (candidate.bytes.size <= maxBytes) return candidate.toPayload()
                }
            } finally {
                // The bitmap is recycled even on the early return, after the payload has already
                // been built from the byte array.
                runCatching { if (!bitmap.isRecycled) bitmap.recycle() }
            }
        }
        return best?.takeIf { it.bytes.size <= maxBytes }?.toPayload()
    }

    private fun compress(bitmap: Bitmap, quality: Int): ByteArray? {
        val output = ByteArrayOutputStream()
        return if (bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)) output.toByteArray() else null
    }

    private data class Encoded(val bytes: ByteArray, val width: Int, val height: Int) {
        fun toPayload() = CloudVisionImagePayload(
            base64 = Base64.encodeToString(bytes, Base64.NO_WRAP),
            width = width,
            height = height,
            byteCount = bytes.size,
            sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        )
    }
}
