/*
 * Computes SHA-256 fingerprints of a media file's bytes as lowercase hex, opening the URI as a
 * plain file or through the content resolver. quickHash hashes only samples: up to three 64 KiB
 * windows found by seeking or, if that throws, the first 192 KiB of a stream. contentHash hashes
 * every byte and suspends every 4 MiB.
 */
package com.prinefen.ezledger.domain.ai

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.security.MessageDigest
import kotlinx.coroutines.delay
import kotlinx.coroutines.yield

object FileContentHashEngine {
    private const val SAMPLE_BYTES = 64 * 1024
    private const val YIELD_EVERY = 4 * 1024 * 1024L

    suspend fun quickHash(context: Context, media: MediaFileEntity): String {
        val uri = Uri.parse(media.uri)
        try {
            // Any throwable here is swallowed by the catch below, including requireNotNull
            // rejecting a null path or descriptor.
            seekHash(context, uri)?.let { return it }
        } catch (ignored: Throwable) {
            // Fall through to a bounded stream sample below.
        }
        openStream(context, uri).use { input ->
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(SAMPLE_BYTES)
            var remaining = SAMPLE_BYTES * 3
            while (remaining > 0) {
                // A short read lowers remaining only by what arrived, so reading continues until
                // 192 KiB are hashed or the stream ends.
                val read = input.read(buffer, 0, minOf(buffer.size, remaining))
                if (read <= 0) break
                digest.update(buffer, 0, read)
                remaining -= read
            }
            return digest.digest().toHex()
        }
    }

    private fun seekHash(context: Context, uri: Uri): String? {
        val digest = MessageDigest.getInstance("SHA-256")
        if (uri.scheme == "file") {
            FileInputStream(File(requireNotNull(uri.path))).use { input ->
                sampleSeekable(input, digest)
            }
        } else {
            val descriptor = requireNotNull(context.contentResolver.openFileDescriptor(uri, "r"))
            ParcelFileDescriptor.AutoCloseInputStream(descriptor).use { input ->
                sampleSeekable(input, digest)
            }
        }
        return digest.digest().toHex()
    }

    suspend fun contentHash(context: Context, media: MediaFileEntity): String {
        val uri = Uri.parse(media.uri)
        openStream(context, uri).use { input ->
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(128 * 1024)
            var total = 0L
            // For a 10 MiB file the check fires at 4 MiB and 8 MiB, so the loop suspends twice.
            var nextYield = YIELD_EVERY
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
                total += read
                // Periodically give other coroutines a chance to run on large files.
                if (total >= nextYield) {
                    yield()
                    delay(2)
                    nextYield += YIELD_EVERY
                }
            }
            return digest.digest().toHex()
        }
    }

    // Hashes up to three samples: the start, the middle and the end of the file.
    private fun sampleSeekable(input: FileInputStream, digest: MessageDigest) {
        val channel = input.channel
        val length = channel.size()
        val sampleSize = SAMPLE_BYTES.toLong()
        // For a 100 KiB file the windows start at 0, 18 KiB and 36 KiB and overlap. For a file of
        // 64 KiB or less, every origin coerces to 0 and distinct leaves one window.
        val origins = listOf(
            0L,
            (length / 2L - SAMPLE_BYTES / 2).coerceAtLeast(0L),
            (length - sampleSize).coerceAtLeast(0L)
        ).distinct()
        val buffer = ByteArray(SAMPLE_BYTES)
        for (origin in origins) {
            // The channel and the stream share one file position, so this moves where the next
            // read starts.
            channel.position(origin)
            val read = input.read(buffer)
            if (read > 0) digest.update(buffer, 0, read)
        }
    }

    private fun openStream(context: Context, uri: Uri): InputStream {
        return if (uri.scheme == "file") {
            FileInputStream(File(requireNotNull(uri.path)))
        } else {
            // A null stream becomes an IllegalArgumentException, which neither caller catches.
            requireNotNull(context.contentResolver.openInputStream(uri))
        }
    }

    /**
     * Each byte becomes two hex digits, so a digest yields 64 characters.
     */
    private fun ByteArray.toHex(): String = joinToString(separator = "") { "%02x".format(it) }
}
