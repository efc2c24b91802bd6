/*
 * Builds a full snapshot of media under the merged roots. It queries the images, video and generic
 * files collections, plus downloads on Android 10 and later, all into one shared map. It can
 * optionally add a direct scan of public storage. It reports whether every collection query
 * succeeded.
 */
package com.prinefen.ezledger.data.scanner

import android.os.Build
import android.provider.MediaStore
import com.prinefen.ezledger.domain.model.ScannedMedia

internal suspend fun MediaStoreScanner.scanSnapshot(
    relativeRoots: List<String>,
    includeDirectFallback: Boolean
): MediaScanSnapshot {
    val roots = (relativeRoots + MediaStoreScanner.REQUIRED_ROOTS)
        .map { MediaStoreScanner.normalizeRoot(it) }
        .filter { it.isNotBlank() }
        .distinct()

    val result = linkedMapOf<String, ScannedMedia>()
    var complete = true

    // scanCollection is called before the && so that each later collection is still queried after
    // an earlier failure. Only the flag records that failure.
    complete = scanCollection(
        collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        roots = roots,
        out = result,
        skipImagesAndVideos = false,
        dateTakenColumn = MediaStore.Images.Media.DATE_TAKEN,
        filterRootsInCode = false
    ) && complete
    complete = scanCollection(
        collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
        roots = roots,
        out = result,
        skipImagesAndVideos = false,
        dateTakenColumn = MediaStore.Video.Media.DATE_TAKEN,
        filterRootsInCode = false
    ) && complete
    // Unlike the two media collections, the files and downloads queries pass skipImagesAndVideos
    // and filterRootsInCode as true.
    complete = scanCollection(
        collection = MediaStore.Files.getContentUri("external"),
        roots = roots,
        out = result,
        skipImagesAndVideos = true,
        dateTakenColumn = null,
        filterRootsInCode = true
    ) && complete
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        complete = scanCollection(
            collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI,
            roots = roots,
            out = result,
            skipImagesAndVideos = true,
            dateTakenColumn = null,
            filterRootsInCode = true
        ) && complete
    }

    // The direct fallback's outcome never changes complete. It only adds entries to the map.
    if (includeDirectFallback && canDirectScanPublicStorage()) {
        scanRequiredPublicRoots(result, roots)
    }

    // Items from every source are merged, then ordered newest first by sourceCreatedAt.
    return MediaScanSnapshot(
        items = result.values.sortedByDescending { it.sourceCreatedAt },
        complete = complete
    )
}
