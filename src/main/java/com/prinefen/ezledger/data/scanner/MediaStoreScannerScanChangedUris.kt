/*
 * Rescans up to 64 changed content URIs and returns the media they resolve to, newest first. The
 * caller's roots are merged with the required roots, normalized, stripped of blanks and
 * deduplicated. Each URI is then passed to scanSingleUri.
 */
package com.prinefen.ezledger.data.scanner

import android.net.Uri
import com.prinefen.ezledger.domain.model.ScannedMedia
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun MediaStoreScanner.scanChangedUris(
    relativeRoots: List<String>,
    uriTexts: Collection<String>
): List<ScannedMedia> {
    val roots = (relativeRoots + MediaStoreScanner.REQUIRED_ROOTS)
        .map { MediaStoreScanner.normalizeRoot(it) }
        .filter { it.isNotBlank() }
        .distinct()

    val result = linkedMapOf<String, ScannedMedia>()
    uriTexts.asSequence()
        .map { it.trim() }
        .filter { it.startsWith("content://") }
        .distinct()
        .take(64)
        .forEach { uriText ->
            currentCoroutineContext().ensureActive()
            val uri = Uri.parse(uriText)
            // Null results are skipped. A later hit with the same sourceStableId replaces the
            // earlier one.
            scanSingleUri(uri, roots)?.let { media ->
                result[media.sourceStableId] = media
            }
        }

    return result.values.sortedByDescending { it.sourceCreatedAt }
}
