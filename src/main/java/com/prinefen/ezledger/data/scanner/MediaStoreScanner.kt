/*
 * Finds importable user files on shared storage by querying Android's MediaStore collections and,
 * when those return too little, by walking public folders on disk. Every path ends in a
 * ScannedMedia record that passes the same gates: no blank or dot-prefixed names, a kind
 * FileTypeClassifier supports, no ScanExclusionPolicy match, no image SmallImageImportPolicy
 * rejects, and a folder inside the configured roots. scanSnapshot runs a full pass over each
 * collection and then a bounded directory walk, scanPage serves the same collections in id-ordered
 * pages that resume from the last row id, and scanChangedUris re-reads individual content URIs.
 * Records are deduplicated by a hashed source id built from the MediaStore volume and row id or
 * from the file URI, while a separate identity hash combines path, name, size and capture time.
 * The class keeps no mutable state; each call builds its own maps, and only the rule config and
 * the device API level change its output.
 */
package com.prinefen.ezledger.data.scanner

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.domain.model.ScannedMedia
import com.prinefen.ezledger.rules.EzLedgerRuleConfig
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Needs the Context only for its ContentResolver; the suspend entry points switch to
 * Dispatchers.IO themselves, while scanSingleUri and scanCollection block the calling thread.
 */
class MediaStoreScanner(
    private val context: Context,
) {
    /**
     * Drops the completeness flag; callers that must know whether a MediaStore collection failed
     * should call scanSnapshot instead.
     */
    suspend fun scan(
        relativeRoots: List<String>,
        includeDirectFallback: Boolean = true,
    ): List<ScannedMedia> {
        return scanSnapshot(relativeRoots, includeDirectFallback).items
    }

    suspend fun scanSnapshot(
        relativeRoots: List<String>,
        includeDirectFallback: Boolean = true,
    ):MediaScanSnapshot = withContext(Dispatchers.IO) {
        // Roots become relative and slash-terminated, e.g. "/storage/emulated/0/DCIM/" becomes
        // "DCIM/"; blank entries are dropped because a blank root would turn into the LIKE pattern
        // "%" and match every row.
        val usableRoots = relativeRoots.map(::normalizeRoot).filter { it.isNotBlank() }
        // Insertion order follows fullScanCollectionNames, and that order decides which copy
        // survives the merge below.
        val collectionResults = linkedMapOf<String, List<ScannedMedia>>()
        val failedSources = linkedSetOf<String>()

        for (name in fullScanCollectionNames()) {
            // collectionSpec gives null for DOWNLOADS below Q, which the name list already leaves
            // out there.
            val spec = collectionSpec(name) ?: continue
            val found = LinkedHashMap<String, ScannedMedia>()
            // Each collection fills its own map; scanCollection returns false when the query
            // throws or yields no cursor, and rows read before an exception stay in found.
            val success = scanCollection(
                collection = spec.uri,
                roots = usableRoots,
                out = found,
                skipImagesAndVideos = spec.skipImagesAndVideos,
                dateTakenColumn = spec.dateTakenColumn,
                filterRootsInCode = spec.filterRootsInCode,
            )
            if (!success) failedSources += name
            collectionResults[name] = found.values.toList()
        }

        // Merged by source id, first seen wins; the id hashes only volume and row id, so a
        // document returned by both FILES and DOWNLOADS keeps its FILES record.
        val merged = LinkedHashMap<String, ScannedMedia>()
        collectionResults.values.forEach { items ->
            items.forEach { item ->
                merged.putIfAbsent(item.sourceStableId, item)
            }
        }

        // Incomplete here means some collection failed and none returned anything; a failure
        // beside partial results does not force the disk walk but still clears complete below.
        val mediaStoreScanIncomplete = failedSources.isNotEmpty() && collectionResults.values.all { it.isEmpty() }
        // The configured cap is clamped to 256..8000, so 100 becomes 256 and 20000 becomes 8000;
        // scanRequiredPublicRoots clamps the same value as its file budget.
        val directFallbackLimit = EzLedgerRuleConfig.current().classification.directMediaFallbackMaxFiles.coerceIn(256, 8000)
        // With a cap of 2000, a MediaStore result of 150 items triggers the disk walk, while 2500
        // items skip it unless every collection failed.
        val shouldTryDirectFallback = includeDirectFallback && (mediaStoreScanIncomplete || merged.size < directFallbackLimit)
        if (shouldTryDirectFallback) {
            // The walk adds only files whose folder, name and size match no record already in
            // merged, so it never replaces a MediaStore record.
            scanRequiredPublicRoots(merged, usableRoots)
        }

        // Newest capture time first; complete reflects only the MediaStore queries, not whether
        // the disk walk ran or ran out of budget.
        MediaScanSnapshot(
            items = merged.values.sortedByDescending { it.sourceCreatedAt },
            complete = failedSources.isEmpty(),
        )
    }

    /**
     * Collections walked by a paged full scan. DOWNLOADS is only available from Android Q.
     */
    fun fullScanCollectionNames(): List<String> = buildList {
        add(COLLECTION_IMAGES)
        add(COLLECTION_VIDEO)
        add(COLLECTION_FILES)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) add(COLLECTION_DOWNLOADS)
    }

    /**
     * Resumable scanning: pass the previous page's lastMediaStoreId as afterId, starting from a
     * value such as 0, and repeat until hasMore is false.
     */
    suspend fun scanPage(
        collectionName: String,
        relativeRoots: List<String>,
        afterId: Long,
        limit: Int = 96,
    ): MediaScanPage = withContext(Dispatchers.IO) {
        val roots = relativeRoots.map(::normalizeRoot).filter { it.isNotBlank() }
        // An unknown name, or DOWNLOADS below Q, yields an empty failed page with hasMore false,
        // so a paging loop ends instead of asking again.
        scanCollectionPage(
            spec = collectionSpec(collectionName) ?: return@withContext MediaScanPage(
                collectionName = collectionName,
                items = emptyList(),
                lastMediaStoreId = afterId,
                processedCount = 0,
                hasMore = false,
                querySucceeded = false,
                error = "unknown_collection",
            ),
            roots = roots,
            afterId = afterId,
            limit = limit.coerceIn(16, 256),
        )
    }

    /** Files of the required roots that [known] (MediaStore's results) lacks, by the same physical-key rule as [scanSnapshot]. */
    suspend fun scanDirectFallback(known: Map<String, ScannedMedia> = emptyMap()): List<ScannedMedia> = withContext(Dispatchers.IO) {
        // From Android R the walk needs all-files access; without it the result is empty rather
        // than partial.
        if (!canDirectScanPublicStorage()) return@withContext emptyList()
        // The walk writes into this copy, so the caller's map stays unchanged while its records
        // still count for deduplication.
        val out = LinkedHashMap(known)
        // The absolute REQUIRED_ROOTS become DCIM/, Pictures/, Download/ and Documents/;
        // user-configured roots play no part here.
        val roots = REQUIRED_ROOTS.map(::normalizeRoot)
        scanRequiredPublicRoots(out, roots)
        // Only records whose source id was absent from known are returned, newest first.
        out.values.filter { it.sourceStableId !in known }.sortedByDescending { it.sourceCreatedAt }
    }

    suspend fun scanChangedUris(
        uriTexts: Collection<String>,
        relativeRoots: List<String>,
    ): List<ScannedMedia> = withContext(Dispatchers.IO) {
        val out = LinkedHashMap<String, ScannedMedia>()
        val roots = relativeRoots.map { normalizeRoot(it) }
        // At most MAX_INCREMENTAL_URIS entries are taken in the collection's iteration order and
        // the rest are ignored; text that fails to parse is skipped.
        uriTexts.asSequence()
            .take(MAX_INCREMENTAL_URIS)
            .mapNotNull { raw ->
                runCatching { Uri.parse(raw) }.getOrNull()
            }
            .forEach { uri ->
                scanSingleUri(uri = uri, roots = roots)?.let { item ->
                    out.putIfAbsent(item.identityHash, item)
                }
            }
        out.values.sortedByDescending { it.sourceCreatedAt }
    }

    /**
     * Reads one row and applies the same gates as the collection scans; an exception, a null
     * cursor or an empty cursor all give null.
     */
    internal fun scanSingleUri(uri: Uri, roots: List<String>): ScannedMedia? = runCatching {
        val projection = buildList {
            add(MediaStore.MediaColumns._ID)
            add(MediaStore.MediaColumns.DISPLAY_NAME)
            add(MediaStore.MediaColumns.MIME_TYPE)
            add(MediaStore.MediaColumns.SIZE)
            add(MediaStore.MediaColumns.DATE_MODIFIED)
            // RELATIVE_PATH exists only from Android Q, so older devices see a blank path.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                add(MediaStore.MediaColumns.RELATIVE_PATH)
            }
        }.toTypedArray()
        context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
            if (!cursor.moveToFirst()) return@use null
            val idColumn = cursor.getColumnIndex(MediaStore.MediaColumns._ID)
            val nameColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
            val mimeColumn = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)
            val sizeColumn = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)
            val modifiedColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED)
            val pathColumn = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)
            } else {
                -1
            }
            // Without an _ID column the id is parsed from the URI's last segment, e.g.
            // ".../file/42" gives 42; a non-numeric segment drops the row.
            val id = if (idColumn >= 0) cursor.getLong(idColumn) else uri.lastPathSegment?.toLongOrNull() ?: return@use null
            val displayName = if (nameColumn >= 0) cursor.getString(nameColumn).orEmpty().trim() else ""
            if (displayName.isBlank() || displayName.startsWith('.')) return@use null
            val mimeType = if (mimeColumn >= 0) cursor.getString(mimeColumn).orEmpty() else ""
            val kind = FileTypeClassifier.classify(displayName, mimeType)
            if (!FileTypeClassifier.isSupported(kind)) return@use null
            val size = if (sizeColumn >= 0) cursor.getLong(sizeColumn).coerceAtLeast(0L) else 0L
            // DATE_MODIFIED is in seconds, so 1000 becomes 1000000 ms, the unit DATE_TAKEN uses.
            val modified = if (modifiedColumn >= 0) cursor.getLong(modifiedColumn).coerceAtLeast(0L) * 1000L else 0L
            val relativePath = if (pathColumn >= 0) cursor.getString(pathColumn).orEmpty() else ""
            if (ScanExclusionPolicy.shouldExclude(relativePath, displayName)) return@use null
            // The incoming URI is passed as the collection, so the Downloads shortcut in
            // isInConfiguredRoot applies only when it equals the Downloads collection URI exactly.
            if (!isInConfiguredRoot(relativePath, roots, uri, kind)) return@use null
            // The record URI is rebuilt under the collection that matches the kind, so an image or
            // video always gets its Images or Video URI whichever form was received.
            val collection = when (kind) {
                MediaKind.IMAGE -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                MediaKind.VIDEO -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                else -> if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q &&
                    uri.toString().contains("/downloads/")
                ) {
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI
                } else {
                    MediaStore.Files.getContentUri("external")
                }
            }
            val contentUri = ContentUris.withAppendedId(collection, id)
            val contentUriText = contentUri.toString()
            // No dimensions are read here, so SmallImageImportPolicy gets the size with width and
            // height both 0.
            if (kind == MediaKind.IMAGE &&
                SmallImageImportPolicy.shouldIgnore(size, 0, 0)
            ) {
                return@use null
            }
            // With a relative path the key is folder plus name, e.g. "DCIM/Receipts/" and "a.jpg"
            // give "DCIM/Receipts/a.jpg"; without one the content URI is used.
            val physicalKey = if (relativePath.isBlank()) contentUriText else "${relativePath.trimEnd('/')}/$displayName"
            // Falls back from date taken to modified time to the current clock, so unlike the
            // collection scans this capture time is never 0.
            val capturedAt = readDateTaken(contentUri, kind).takeIf { it > 0L }
                ?: modified.takeIf { it > 0L }
                ?: System.currentTimeMillis()
            val sourceId = stableMediaStoreSourceId(uri = contentUri, id = id)
            ScannedMedia(
                identityHash = identityHash(physicalKey, displayName, size, capturedAt),
                sourceStableId = sourceId,
                uri = contentUriText,
                displayName = displayName,
                mimeType = mimeType,
                kind = kind,
                sizeBytes = size,
                sourceCreatedAt = capturedAt,
                relativePath = relativePath,
            )
        }
    }.getOrNull()

    /**
     * Separate query for date taken, only for images and videos; a missing row, a missing column
     * or any exception gives 0, which the caller treats as absent. The return inside use leaves
     * readDateTaken directly because use is inline.
     */
    private fun readDateTaken(uri: Uri, kind: MediaKind): Long {
        if (kind != MediaKind.IMAGE && kind != MediaKind.VIDEO) return 0L
        return runCatching {
            context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATE_TAKEN), null, null, null)
                ?.use { cursor ->
                    if (!cursor.moveToFirst()) return 0L
                    val column = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_TAKEN)
                    if (column >= 0) cursor.getLong(column).coerceAtLeast(0L) else 0L
                } ?: 0L
        }.getOrDefault(0L)
    }

    /**
     * One unpaged pass over a collection that adds accepted rows to out keyed by source id; it
     * returns true only when a cursor was obtained and read to the end.
     */
    internal fun scanCollection(
        collection: Uri,
        roots: List<String>,
        out: MutableMap<String, ScannedMedia>,
        skipImagesAndVideos: Boolean,
        dateTakenColumn: String?,
        filterRootsInCode: Boolean,
    ):Boolean {
        val projection = buildList {
            add(MediaStore.MediaColumns._ID)
            add(MediaStore.MediaColumns.DISPLAY_NAME)
            add(MediaStore.MediaColumns.MIME_TYPE)
            add(MediaStore.MediaColumns.SIZE)
            add(MediaStore.MediaColumns.DATE_MODIFIED)
            // Width and height serve only the small-image check, so collections that skip images
            // and videos leave them out.
            if (!skipImagesAndVideos) {
                add(MediaStore.MediaColumns.WIDTH)
                add(MediaStore.MediaColumns.HEIGHT)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                add(MediaStore.MediaColumns.RELATIVE_PATH)
            }
            dateTakenColumn?.let { add(it) }
        }

        val selection: String?
        val selectionArgs: Array<String>?
        if (!filterRootsInCode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && roots.isNotEmpty()) {
            // Roots DCIM/ and Documents/ give "relative_path LIKE ? OR relative_path LIKE ?" with
            // arguments "DCIM/%" and "Documents/%"; SQLite LIKE ignores ASCII case, like the
            // lowercase compare in isInConfiguredRoot.
            selection = roots.joinToString(" OR ") { "${MediaStore.MediaColumns.RELATIVE_PATH} LIKE ?" }
            selectionArgs = roots.map { "$it%" }.toTypedArray()
        } else {
            selection = null
            selectionArgs = null
        }
        return runCatching {
            context.contentResolver.query(
                collection,
                projection.distinct().toTypedArray(),
                selection,
                selectionArgs,
                "${MediaStore.MediaColumns.DATE_MODIFIED} DESC",
            )?.use { cursor ->
                val idColumn = cursor.getColumnIndex(MediaStore.MediaColumns._ID)
                val nameColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
                val mimeColumn = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)
                val sizeColumn = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)
                val modifiedColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED)
                val widthColumn = if (!skipImagesAndVideos) cursor.getColumnIndex(MediaStore.MediaColumns.WIDTH) else -1
                val heightColumn = if (!skipImagesAndVideos) cursor.getColumnIndex(MediaStore.MediaColumns.HEIGHT) else -1
                val pathColumn = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)
                } else {
                    -1
                }
                val dateTakenIndex = dateTakenColumn?.let { cursor.getColumnIndex(it) } ?: -1

                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idColumn)
                    val displayName = cursor.getString(nameColumn).orEmpty().trim()
                    if (displayName.isBlank()) continue
                    if (displayName.startsWith('.')) continue
                    val mimeType = if (mimeColumn >= 0) cursor.getString(mimeColumn).orEmpty() else ""
                    val kind = FileTypeClassifier.classify(displayName, mimeType)
                    if (!FileTypeClassifier.isSupported(kind)) continue
                    // Images and videos seen through FILES or DOWNLOADS are left to their own
                    // collections, which also provide dimensions and date taken.
                    if (skipImagesAndVideos && (kind == MediaKind.IMAGE || kind == MediaKind.VIDEO)) continue
                    val size = if (sizeColumn >= 0) cursor.getLong(sizeColumn).coerceAtLeast(0L) else 0L
                    val width = if (widthColumn >= 0) cursor.getInt(widthColumn).coerceAtLeast(0) else 0
                    val height = if (heightColumn >= 0) cursor.getInt(heightColumn).coerceAtLeast(0) else 0
                    if (kind == MediaKind.IMAGE &&
                        SmallImageImportPolicy.shouldIgnore(size, width, height)
                    ) {
                        continue
                    }
                    val modified = if (modifiedColumn >= 0) cursor.getLong(modifiedColumn).coerceAtLeast(0L) * 1000L else 0L
                    val taken = if (dateTakenIndex >= 0) cursor.getLong(dateTakenIndex).coerceAtLeast(0L) else 0L
                    // Without a date taken the modified time is used, which stays 0 when neither
                    // column is available.
                    val capturedAt = if (taken > 0L) taken else modified
                    val relativePath = if (pathColumn >= 0) cursor.getString(pathColumn).orEmpty() else ""
                    if (ScanExclusionPolicy.shouldExclude(relativePath, displayName)) continue
                    if (filterRootsInCode && !isInConfiguredRoot(relativePath, roots, collection, kind)) continue
                    val contentUri = ContentUris.withAppendedId(collection, id).toString()
                    val physicalKey = if (relativePath.isBlank()) contentUri else "${relativePath.trimEnd('/')}/$displayName"
                    val hash = identityHash(physicalKey, displayName, size, capturedAt)
                    val sourceId = stableMediaStoreSourceId(uri = collection, id = id)
                    // First row per source id is kept; rows arrive newest modified first because
                    // of the sort order.
                    out.putIfAbsent(
                        sourceId,
                        ScannedMedia(
                            identityHash = hash,
                            sourceStableId = sourceId,
                            uri = contentUri,
                            displayName = displayName,
                            mimeType = mimeType,
                            kind = kind,
                            sizeBytes = size,
                            sourceCreatedAt = capturedAt,
                            relativePath = relativePath,
                        ),
                    )
                }
                // Reached only after the whole cursor was read; a null cursor falls through to
                // false.
                true
            } ?: false
        }.getOrDefault(false)
    }

    /**
     * A single paged collection query that resumes after the given MediaStore _ID.
     */
    internal suspend fun scanCollectionPage(
        spec: CollectionSpec,
        roots: List<String>,
        afterId: Long,
        limit: Int,
    ): MediaScanPage {
        val projection = buildList {
            add(MediaStore.MediaColumns._ID)
            add(MediaStore.MediaColumns.DISPLAY_NAME)
            add(MediaStore.MediaColumns.MIME_TYPE)
            add(MediaStore.MediaColumns.SIZE)
            add(MediaStore.MediaColumns.DATE_MODIFIED)
            if (!spec.skipImagesAndVideos) {
                add(MediaStore.MediaColumns.WIDTH)
                add(MediaStore.MediaColumns.HEIGHT)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                add(MediaStore.MediaColumns.RELATIVE_PATH)
            }
            spec.dateTakenColumn?.let { add(it) }
        }.distinct().toTypedArray()

        // Keyset paging: only rows with _ID above afterId, sorted ascending, so the next page
        // resumes at lastMediaStoreId without an offset.
        val selections = mutableListOf("${MediaStore.MediaColumns._ID} > ?")
        val selectionArgs = mutableListOf(afterId.toString())
        // Same SQL root filter as scanCollection, in parentheses so its ORs stay under the AND,
        // e.g. "_id > ? AND (relative_path LIKE ? OR relative_path LIKE ?)".
        if (!spec.filterRootsInCode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && roots.isNotEmpty()) {
            selections += "(" + roots.joinToString(" OR ") {
                "${MediaStore.MediaColumns.RELATIVE_PATH} LIKE ?"
            } + ")"
            selectionArgs += roots.map { "$it%" }
        }

        val items = LinkedHashMap<String, ScannedMedia>()
        // Counts every row that had an id, including rows filtered out later, so processedCount
        // can exceed the number of items.
        var scanned = 0
        // Starts at afterId, so a page with no rows reports the same position it was asked for.
        var lastId = afterId
        var hasMore = false
        var error: String? = null
        return try {
            context.contentResolver.query(
                spec.uri,
                projection,
                selections.joinToString(" AND "),
                selectionArgs.toTypedArray(),
                "${MediaStore.MediaColumns._ID} ASC",
            )?.use { cursor ->
                val idColumn = cursor.getColumnIndex(MediaStore.MediaColumns._ID)
                val nameColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
                val mimeColumn = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)
                val sizeColumn = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)
                val modifiedColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED)
                val widthColumn = if (!spec.skipImagesAndVideos) cursor.getColumnIndex(MediaStore.MediaColumns.WIDTH) else -1
                val heightColumn = if (!spec.skipImagesAndVideos) cursor.getColumnIndex(MediaStore.MediaColumns.HEIGHT) else -1
                val pathColumn = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)
                } else {
                    -1
                }
                val dateTakenIndex = spec.dateTakenColumn?.let { cursor.getColumnIndex(it) } ?: -1
                while (cursor.moveToNext()) {
                    // The limit is checked before reading a row, so hasMore is true only when a
                    // row beyond it exists: with limit 96, exactly 96 rows give false, and 97 give
                    // true with the 97th left for the next page.
                    if (scanned >= limit) {
                        hasMore = true
                        break
                    }
                    // Checks cancellation once per row, since a page can cover up to 256 rows.
                    currentCoroutineContext().ensureActive()
                    // When the cursor has no id column every row is skipped here, and neither
                    // lastId nor scanned moves.
                    val id = if (idColumn >= 0) cursor.getLong(idColumn) else continue
                    // lastId advances before any filter, so rejected rows are not read again on
                    // the next page.
                    lastId = id
                    scanned += 1
                    val displayName = if (nameColumn >= 0) cursor.getString(nameColumn).orEmpty().trim() else ""
                    if (displayName.isBlank() || displayName.startsWith('.')) continue
                    val mimeType = if (mimeColumn >= 0) cursor.getString(mimeColumn).orEmpty() else ""
                    val kind = FileTypeClassifier.classify(displayName, mimeType)
                    if (!FileTypeClassifier.isSupported(kind)) continue
                    if (spec.skipImagesAndVideos && (kind == MediaKind.IMAGE || kind == MediaKind.VIDEO)) continue
                    val size = if (sizeColumn >= 0) cursor.getLong(sizeColumn).coerceAtLeast(0L) else 0L
                    val width = if (widthColumn >= 0) cursor.getInt(widthColumn).coerceAtLeast(0) else 0
                    val height = if (heightColumn >= 0) cursor.getInt(heightColumn).coerceAtLeast(0) else 0
                    if (kind == MediaKind.IMAGE && SmallImageImportPolicy.shouldIgnore(size, width, height)) continue
                    val modified = if (modifiedColumn >= 0) cursor.getLong(modifiedColumn).coerceAtLeast(0L) * 1000L else 0L
                    val taken = if (dateTakenIndex >= 0) cursor.getLong(dateTakenIndex).coerceAtLeast(0L) else 0L
                    val capturedAt = if (taken > 0L) taken else modified
                    val relativePath = if (pathColumn >= 0) cursor.getString(pathColumn).orEmpty() else ""
                    if (ScanExclusionPolicy.shouldExclude(relativePath, displayName)) continue
                    if (spec.filterRootsInCode && !isInConfiguredRoot(relativePath, roots, spec.uri, kind)) continue
                    val contentUri = ContentUris.withAppendedId(spec.uri, id).toString()
                    val physicalKey = if (relativePath.isBlank()) {
                        contentUri
                    } else {
                        "${relativePath.trimEnd('/')}/$displayName"
                    }
                    val sourceId = stableMediaStoreSourceId(uri = spec.uri, id = id)
                    items.putIfAbsent(
                        sourceId,
                        ScannedMedia(
                            identityHash = identityHash(physicalKey, displayName, size, capturedAt),
                            sourceStableId = sourceId,
                            uri = contentUri,
                            displayName = displayName,
                            mimeType = mimeType,
                            kind = kind,
                            sizeBytes = size,
                            sourceCreatedAt = capturedAt,
                            relativePath = relativePath,
                        ),
                    )
                }
            } ?: return MediaScanPage(spec.name, emptyList(), afterId, 0, false, false, "null_cursor")
            // querySucceeded is true here; a null cursor has already returned a "null_cursor" page
            // with hasMore false.
            MediaScanPage(spec.name, items.values.toList(), lastId, scanned, hasMore, true)
        } catch (t: Throwable) {
            // The message is cut to 300 characters; the page reports afterId unchanged with
            // hasMore true, so the same range can be requested again.
            error = t.message.orEmpty().take(300)
            MediaScanPage(spec.name, emptyList(), afterId, 0, true, false, error)
        }
    }

    /**
     * Positional order is name, uri, skipImagesAndVideos, dateTakenColumn, filterRootsInCode,
     * requiresQ: Images and Video keep dimensions and date taken and filter roots in SQL, while
     * FILES and DOWNLOADS skip images and videos and filter roots in code.
     */
    internal fun collectionSpec(name:String): CollectionSpec? = when (name) {
        COLLECTION_IMAGES -> CollectionSpec(COLLECTION_IMAGES, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, MediaStore.Images.Media.DATE_TAKEN, false)
        COLLECTION_VIDEO -> CollectionSpec(COLLECTION_VIDEO, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, MediaStore.Video.Media.DATE_TAKEN, false)
        COLLECTION_FILES -> CollectionSpec(COLLECTION_FILES, MediaStore.Files.getContentUri("external"), true, null, true)
        COLLECTION_DOWNLOADS -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) CollectionSpec(COLLECTION_DOWNLOADS, MediaStore.Downloads.EXTERNAL_CONTENT_URI, true, null, true, true) else null
        else -> null
    }

    /**
     * Accepts a row whose relative path starts with a root, compared in lowercase, e.g.
     * "documents/tax/" matches root "Documents/"; roots end in a slash, so "DCIM/" does not match
     * "DCIMX/".
     */
    private fun isInConfiguredRoot(
        relativePath: String,
        roots: List<String>,
        collection: Uri,
        kind: MediaKind,
    ): Boolean {
        val normalized = relativePath.replace('\\', '/').trimStart('/').lowercase()
        if (normalized.isNotBlank() && roots.any { normalized.startsWith(it.lowercase()) }) return true
        // Everything queried from the Downloads collection passes regardless of folder.
        val isDownloads = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && collection == MediaStore.Downloads.EXTERNAL_CONTENT_URI
        if (isDownloads) return true
        val isDocument = kind in setOf(
            MediaKind.PDF,
            MediaKind.WORD,
            MediaKind.EXCEL,
            MediaKind.POWERPOINT,
            MediaKind.DOCUMENT,
            MediaKind.EMAIL,
            MediaKind.ARCHIVE,
        )
        // A row with no path, as on Android below Q, passes only for document-like kinds; a row
        // with a path that matched no root never passes.
        return relativePath.isBlank() && isDocument
    }

    /**
     * Walks the given folders under external storage and adds files missing from out; each
     * relativePath has MediaStore's form, such as "DCIM/Receipts/", so physical keys from both
     * sources line up.
     */
    internal suspend fun scanRequiredPublicRoots(out: MutableMap<String, ScannedMedia>, normalizedRoots: List<String>) {
        val externalRoot = Environment.getExternalStorageDirectory()
        val starts = normalizedRoots
            .map { File(externalRoot, it.trim('/')) }
            .filter { it.exists() && it.isDirectory }
            .distinctBy { file -> runCatching { file.canonicalPath }.getOrElse { file.absolutePath } }
        var inspected = 0
        // The budget counts files inspected, not folders and not files added, from the same
        // clamped config value as scanSnapshot.
        val limit = EzLedgerRuleConfig.current().classification.directMediaFallbackMaxFiles.coerceIn(256, 8000)
        val existingPhysicalKeys = out.values
            .map { physicalKey(it.relativePath, it.displayName, it.sizeBytes) }
            .toMutableSet()
        // Folders are appended and taken from the front, so the walk is breadth-first and shallow
        // files are inspected before the budget runs out.
        val stack = ArrayDeque<File>()
        starts.filter { it.exists() && it.isDirectory }.forEach(stack::addLast)
        while (stack.isNotEmpty() && inspected < limit) {
            currentCoroutineContext().ensureActive()
            val directory = stack.removeFirst()
            // Lowercase path relative to the storage root, e.g. "dcim/camera"; if it cannot be
            // computed it is blank and no folder is skipped.
            val relativePathForDirectory = runCatching {
                directory.relativeTo(externalRoot).invariantSeparatorsPath.trim('/').lowercase()
            }.getOrDefault("")
            // Files directly in the camera and screenshot folders are skipped; their subfolders are still walked.
            val skipFilesButDescend = relativePathForDirectory == "dcim/camera" ||
                relativePathForDirectory == "pictures/screenshots" ||
                relativePathForDirectory == "pictures/screenshot"
            // A folder that cannot be listed yields null and is treated as empty.
            val children = runCatching { directory.listFiles() }.getOrNull().orEmpty()
            for (child in children) {
                if (child.name.startsWith('.')) continue
                if (child.isDirectory) {
                    // Excluded folders are never entered; dot-prefixed ones were already dropped
                    // above.
                    if (!ScanExclusionPolicy.shouldExclude("", child.name, child.absolutePath)) {
                        stack.addLast(child)
                    }
                    continue
                }
                if (skipFilesButDescend) continue
                // Counted before exclusion and type checks, so skipped files use up budget too;
                // once the count passes the limit this folder loop stops and the while condition
                // ends the walk.
                inspected += 1
                if (inspected > limit) break
                if (ScanExclusionPolicy.shouldExclude("", child.name, child.absolutePath)) continue
                val mimeType = guessMime(child.name)
                val kind = FileTypeClassifier.classify(child.name, mimeType)
                if (!FileTypeClassifier.isSupported(kind)) continue
                val modified = child.lastModified().coerceAtLeast(0L)
                val relativePath = runCatching {
                    child.parentFile?.relativeTo(externalRoot)?.invariantSeparatorsPath.orEmpty().trimEnd('/') + "/"
                }.getOrDefault("")
                val size = child.length().coerceAtLeast(0L)
                val physicalKey = physicalKey(relativePath, child.name, size)
                // Below Android Q MediaStore rows carry no relative path, so they are keyed by name and size alone.
                if (physicalKey in existingPhysicalKeys || physicalKey("", child.name, size) in existingPhysicalKeys) continue
                if (kind == MediaKind.IMAGE &&
                    SmallImageImportPolicy.shouldIgnore(child, size)
                ) {
                    continue
                }
                // Recording the key stops a second copy reached through nested roots, such as
                // DCIM/ and DCIM/Receipts/, from being added.
                existingPhysicalKeys += physicalKey
                // Uses the canonical path and lastModified in ms, so this identity differs from
                // the MediaStore identity of the same file, which hashes the relative path.
                val physical = identityHash(
                    sourceKey = runCatching { child.canonicalPath }.getOrElse { child.absolutePath },
                    name = child.name,
                    size = size,
                    modified = modified,
                )
                val sourceId = stableSourceId(Uri.fromFile(child).toString())
                out.putIfAbsent(
                    sourceId,
                    ScannedMedia(
                        identityHash = physical,
                        sourceStableId = sourceId,
                        uri = Uri.fromFile(child).toString(),
                        displayName = child.name,
                        mimeType = mimeType,
                        kind = kind,
                        sizeBytes = size,
                        sourceCreatedAt = modified,
                        relativePath = relativePath,
                    ),
                )
            }
        }
    }

    /**
     * From Android R, direct reads of public folders depend on all-files access; below R this
     * returns true without checking any permission.
     */
    internal fun canDirectScanPublicStorage(): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Environment.isExternalStorageManager()
    } else {
        true
    }


    /**
     * Describes how one MediaStore collection is queried: name comes back in pages,
     * skipImagesAndVideos also drops width and height from the projection, and filterRootsInCode
     * moves the root test from SQL to isInConfiguredRoot.
     */
    internal data class CollectionSpec(
        val name: String,
        val uri: Uri,
        val skipImagesAndVideos: Boolean,
        val dateTakenColumn: String?,
        val filterRootsInCode: Boolean,
        val requiresQ: Boolean = false,
    )

    companion object {
        /**
         * These are the names collectionSpec and scanPage accept and the collectionName reported
         * in each MediaScanPage.
         */
        const val COLLECTION_IMAGES = "IMAGES"
        const val COLLECTION_VIDEO = "VIDEO"
        const val COLLECTION_FILES = "FILES"
        const val COLLECTION_DOWNLOADS = "DOWNLOADS"

        /**
         * Absolute paths on the primary volume; normalizeRoot turns them into relative roots
         * before use.
         */
        internal val REQUIRED_ROOTS = listOf(
            "/storage/emulated/0/DCIM/",
            "/storage/emulated/0/Pictures/",
            "/storage/emulated/0/Download/",
            "/storage/emulated/0/Documents/",
        )

        /**
         * "/storage/emulated/0/DCIM/" and "\DCIM\" both become "DCIM/"; an input that is only
         * spaces or slashes becomes "".
         */
        internal fun normalizeRoot(value: String): String {
            val normalized = value.trim()
                .replace('\\', '/')
                .removePrefix("/storage/emulated/0/")
                .removePrefix("storage/emulated/0/")
                .trim('/')
            return if (normalized.isBlank()) "" else "$normalized/"
        }

        /**
         * Takes the lowercase text after the last dot; a name with no dot or an unknown extension
         * gives an empty type, leaving FileTypeClassifier to judge by the name.
         */
        private fun guessMime(name: String): String {
            val extension = name.substringAfterLast('.', "").lowercase()
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension).orEmpty()
        }

        /**
         * Match key shared by MediaStore rows and disk files: "DCIM/Receipts/", "A.jpg" and 2048
         * give "dcim/receipts|a.jpg|2048".
         */
        private fun physicalKey(relativePath: String, displayName: String, sizeBytes: Long): String {
            val path = relativePath.trim('/').lowercase()
            val name = displayName.lowercase()
            return "$path|$name|$sizeBytes"
        }

        /**
         * SHA-256 of the joined fields as 64 lowercase hex characters; if the digest is
         * unavailable it falls back to the 32-bit String hash in hex. Any change in path, name,
         * size or time gives a new hash.
         */
        fun identityHash(sourceKey: String, name: String, size: Long, modified: Long): String {
            val raw = "$sourceKey|${name.lowercase()}|$size|$modified"
            return runCatching {
                val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
                digest.joinToString(separator = "", prefix = "") { "%02x".format(it.toInt() and 0xff) }
            }.getOrDefault(raw.hashCode().toUInt().toString(16))
        }

        /**
         * Bounds one scanChangedUris call, where each URI can cost two provider queries: the row
         * itself and its date taken.
         */
        private const val MAX_INCREMENTAL_URIS = 64

        /**
         * Builds a source id from the provider authority, the volume and the MediaStore row id.
         */
        private fun stableMediaStoreSourceId(uri: Uri, id: Long): String {
            val volume = uri.pathSegments.firstOrNull()?.lowercase()
                ?.takeIf { it.isNotBlank() }
                ?: "external"
            val authority = uri.authority.orEmpty()
            return stableSourceId("mediastore://$authority/$volume/$id")
        }

        fun stableSourceId(uriText: String): String {
            val raw = uriText.trim()
            val digest = runCatching {
                MessageDigest.getInstance("SHA-256")
                    .digest(raw.toByteArray(Charsets.UTF_8))
                    .joinToString(separator = "", prefix = "") { "%02x".format(it.toInt() and 0xff) }
            }.getOrDefault(raw.hashCode().toUInt().toString(16))
            return "URI:$digest"
        }
    }
}
