/*
 * Reads one page of a named MediaStore collection, starting after a given id, so a scan can resume
 * across calls. The roots are built the same way as in the other scan entry points. The page is
 * then delegated to scanCollectionPage.
 */
package com.prinefen.ezledger.data.scanner

import android.os.Build
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

internal suspend fun MediaStoreScanner.scanPage(
    relativeRoots: List<String>,
    collectionName: String,
    afterId: Long,
    limit: Int
): MediaScanPage {
    val roots = (relativeRoots + MediaStoreScanner.REQUIRED_ROOTS)
        .map { MediaStoreScanner.normalizeRoot(it) }
        .filter { it.isNotBlank() }
        .distinct()
    // An unrecognized name yields a failed page that keeps afterId and hasMore true, carrying the
    // error text.
    val spec = collectionSpec(collectionName)
        ?: return MediaScanPage(
            collectionName = collectionName,
            items = emptyList(),
            lastMediaStoreId = afterId,
            processedCount = 0,
            hasMore = true,
            querySucceeded = false,
            error = "unknown_collection"
        )
    // Collections that need Android 10 report an empty, successful page on older devices, still
    // with hasMore true.
    if (spec.requiresQ && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        return MediaScanPage(
            collectionName = collectionName,
            items = emptyList(),
            lastMediaStoreId = afterId,
            processedCount = 0,
            hasMore = true,
            querySucceeded = true
        )
    }
    // Out-of-range arguments are clamped: a limit of 1000 becomes 256 and 5 becomes 16. A negative
    // afterId becomes 0.
    return scanCollectionPage(
        spec = spec,
        roots = roots,
        afterId = afterId.coerceAtLeast(0L),
        limit = limit.coerceIn(16, 256)
    )
}
