/*
 * Runs as a background job for the logged-in account. It trims the OCR preprocess cache, repoints
 * media rows from copies under legacy public backup roots to their readable original source,
 * deletes generated-source rows and their files, copies an old backup file into the current backup
 * location if that location is empty, and deletes old account directories in capped batches.
 * Progress counts and a remains flag go to private shared preferences. The job re-enqueues itself
 * while generated rows remain or directory cleanup is unfinished, and it defers directory deletion
 * while any legacy source row still points under a root.
 */
package com.prinefen.ezledger.work

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.data.backup.LocalDataBackupManager
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.domain.ai.OcrPreprocessCache
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.first

/**
 * Restores media rows that point at legacy public-storage copies, purges generated
 * source rows, migrates backup metadata and removes legacy account directories in
 * bounded batches, rescheduling itself while work remains.
 */
class StorageSafetyWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    /**
     * Returns success on every path that completes, including when no user is logged in; further
     * runs come from an explicit enqueue rather than Result.retry.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val app = applicationContext as EzLedgerApplication
        val repository = app.container.repository
        val session = repository.authSession.first()
        if (!session.isLoggedIn) return@withContext Result.success()
        val accountId = session.user.id
        val appContext = applicationContext

        // Ids of media whose processing lease is still active at the current time are passed to
        // trim as a set.
        OcrPreprocessCache.trim(
            appContext,
            repository.database.processingTaskDao()
                .activeLeasedMediaIds(System.currentTimeMillis())
                .toSet()
        )

        val mediaDao = repository.database.mediaDao()
        val roots = LocalDataBackupManager.legacyPublicBackupRoots(appContext)
        // One candidate directory per legacy root, named after the account id; for example, id 42
        // gives root/account_42.
        val oldAccountDirs = roots.map { root -> File(root, "account_$accountId") }
        // Each prefix ends in exactly one slash, so a prefix match covers only paths inside the
        // root and not a sibling whose name starts the same way.
        val rootUriPrefixes = roots.map { root ->
            Uri.fromFile(root).toString().trimEnd('/') + "/"
        }
        // When fewer than two roots exist, a fixed file URI fills the missing slot so the query
        // still receives two prefixes.
        val rootAPrefix = rootUriPrefixes.getOrNull(0)
            ?: "file:///__ezledger_missing_a__/"
        val rootBPrefix = rootUriPrefixes.getOrNull(1)
            ?: "file:///__ezledger_missing_b__/"

        var migrated = 0
        // At most 100 rows are handled per run; rows that are not restored still match and are
        // tried again on the next run.
        mediaDao.legacyMaterializedSourceRows(
            rootAPrefix,
            rootBPrefix,
            MIGRATE_BATCH
        ).forEach { media ->
            if (restoreCanonicalOriginal(media)) migrated += 1
            // Lets cancellation of the work take effect between rows.
            yield()
        }

        // Files are deleted before their rows, so a failure in deleteByIds leaves rows for the
        // next run to retry.
        val legacyRows = mediaDao.generatedSourceRows(PURGE_DB_BATCH)
        if (legacyRows.isNotEmpty()) {
            legacyRows.forEach { media ->
                deleteLegacyPhysicalCopy(media)
            }
            mediaDao.deleteByIds(legacyRows.map { media -> media.id })
        }

        migrateBackupMetadata(accountId, oldAccountDirs)
        // A limit of 1 turns the query into an existence check for rows not yet repointed.
        val remainingSourceRows = mediaDao.legacyMaterializedSourceRows(
            rootAPrefix,
            rootBPrefix,
            1
        ).isNotEmpty()
        val remainingGeneratedRows = mediaDao.generatedSourceCount() > 0
        // Legacy directories are deleted only once no row points under a legacy root, because
        // those rows still use files there.
        val cleanup = if (!remainingSourceRows) {
            deleteLegacyAccountBatch(oldAccountDirs, DELETE_DIR_BATCH)
        } else {
            CleanupResult(deleted = 0L, remaining = true)
        }

        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // KEY_DELETED accumulates across runs, while the other keys describe only the latest run.
        val totalDeleted = prefs.getLong(KEY_DELETED, 0L) + cleanup.deleted
        prefs.edit()
            .putLong(KEY_DELETED, totalDeleted)
            .putLong(KEY_LAST_RUN, System.currentTimeMillis())
            .putInt(KEY_LAST_MIGRATED, migrated)
            .putInt(KEY_LAST_PURGED_ROWS, legacyRows.size)
            .putBoolean(
                KEY_LEGACY_REMAINS,
                cleanup.remaining ||
                    remainingSourceRows
            )
            .apply()

        runCatching { repository.reportLocalDiagnostics("storage_safety") }
        // Reschedules while generated rows remain, or when every source row is repointed but
        // directory deletion left something. If source rows remain and no generated rows do, no
        // run is enqueued here.
        if (remainingGeneratedRows || (!remainingSourceRows && cleanup.remaining)) {
            WorkScheduler.enqueueStorageSafety(appContext, true)
        }
        Result.success()
    }

    /**
     * Returns false and leaves the row unchanged when the source is blank, equals the current uri,
     * or cannot be read.
     */
    private suspend fun restoreCanonicalOriginal(media: MediaFileEntity): Boolean {
        val original = media.sourceUri.trim()
        if (original.isBlank() || original == media.uri) return false
        val sourceLength = readableSourceSize(original) ?: return false
        val oldMaterialized = media.uri
        val app = applicationContext as EzLedgerApplication
        // A reported size of zero, such as from a descriptor of unknown size, falls back to the
        // row's stored sizeBytes.
        app.container.repository.database.mediaDao().activateChangedSource(
            media.id,
            original,
            sourceLength.takeIf { it > 0L } ?: media.sizeBytes
        )
        // The old copy is deleted only after the row is repointed.
        deleteLegacyPhysicalUri(oldMaterialized)
        return true
    }

    /**
     * Gives the length of a readable regular file for plain paths and file URIs, or the
     * descriptor's statSize for other schemes, with a negative size reported as 0. Returns null
     * when parsing or opening fails.
     */
    private fun readableSourceSize(uriText: String): Long? {
        val parsed = runCatching { Uri.parse(uriText) }.getOrNull() ?: return null
        val scheme = parsed.scheme
        return if (scheme == null || scheme == "file") {
            runCatching { File(parsed.path ?: uriText) }.getOrNull()
                ?.takeIf { file -> file.isFile && file.canRead() }
                ?.length()
        } else {
            runCatching {
                applicationContext.contentResolver
                    .openFileDescriptor(parsed, "r")
                    ?.use { descriptor -> descriptor.statSize.takeIf { it >= 0L } ?: 0L }
            }.getOrNull()
        }
    }

    private fun deleteLegacyPhysicalUri(uriText: String) {
        val file = uriFile(uriText) ?: return
        // Canonical paths resolve symlinks and ".." before comparison, and the separator suffix
        // stops /x/root from matching /x/rootOther.
        val underLegacyRoot = LocalDataBackupManager.legacyPublicBackupRoots(applicationContext).any { root ->
            runCatching {
                file.canonicalPath.startsWith(root.canonicalPath + File.separator)
            }.getOrDefault(false)
        }
        if (underLegacyRoot) runCatching { file.delete() }
    }

    private fun deleteLegacyPhysicalCopy(media: MediaFileEntity) {
        deleteLegacyPhysicalUri(media.uri)
    }

    /**
     * Takes the first non-empty old backup file in root order, and only when the target is missing
     * or empty; copy errors are ignored.
     */
    private fun migrateBackupMetadata(accountId: Long, oldAccountDirs: List<File>) {
        val target = LocalDataBackupManager.backupFile(applicationContext, accountId, true) ?: return
        if (target.isFile && target.length() > 0L) return
        val source = oldAccountDirs.asSequence()
            .map { dir -> File(dir, "ezledger_data_v1.json.gz") }
            .firstOrNull { file -> file.isFile && file.length() > 0L }
            ?: return
        runCatching {
            target.parentFile?.mkdirs()
            source.copyTo(target, overwrite = true)
        }
    }

    /**
     * One budget of maxDirs deletions is shared by all account dirs. Once the budget runs out or a
     * media dir keeps entries, remaining becomes true, and the top-level files of this and later
     * dirs are left alone.
     */
    private fun deleteLegacyAccountBatch(
        accountDirs: List<File>,
        maxDirs: Int
    ): CleanupResult {
        var deleted = 0L
        var remainingBudget = maxDirs
        var remaining = false

        accountDirs.forEach { dir ->
            if (!dir.exists()) return@forEach
            val mediaDir = File(dir, "media")
            if (mediaDir.isDirectory && remainingBudget > 0) {
                limitedChildren(mediaDir, remainingBudget).forEach { child ->
                    if (remainingBudget <= 0) return@forEach
                    if (runCatching { child.deleteRecursively() }.getOrDefault(false)) {
                        deleted += 1L
                    }
                    // The budget is charged even when deletion fails, so undeletable entries
                    // cannot stretch a run past maxDirs.
                    remainingBudget -= 1
                    yieldSafe()
                }
                if (!remaining && !hasAnyChild(mediaDir)) runCatching { mediaDir.delete() }
                else remaining = true
            }

            if (!remaining) {
                listOf(
                    "ezledger_data_v1.json.gz",
                    "ezledger_data_v1.json.gz.part",
                    ".nomedia"
                ).forEach { name ->
                    File(dir, name).let { file ->
                        if (file.exists() && file.delete()) deleted += 1L
                    }
                }
                // Deleting a directory succeeds only when it is empty, so unexpected leftovers
                // keep it for a later run.
                runCatching { dir.delete() }
            }

            if (remainingBudget <= 0) remaining = true
        }

        // Roots emptied by this pass are removed as well.
        LocalDataBackupManager.legacyPublicBackupRoots(applicationContext).forEach { root ->
            if (root.isDirectory && !hasAnyChild(root)) {
                runCatching { root.delete() }
            }
        }
        // Also reports remaining when any account dir still exists, for example because it held
        // other files.
        return CleanupResult(deleted = deleted, remaining = remaining || accountDirs.any { it.exists() })
    }

    /**
     * Returns at most limit entries. On the stream path, a large directory is not listed in full,
     * and an error returns whatever was read before it.
     */
    private fun limitedChildren(dir: File, limit: Int): List<File> {
        if (limit <= 0 || !dir.isDirectory) return emptyList()
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O!!) {
            // Capacity is capped at 256 so a large limit does not preallocate a large array.
            val output = ArrayList<File>(limit.coerceAtMost(256))
            runCatching {
                Files.newDirectoryStream(dir.toPath()).use { stream ->
                    val iterator = stream.iterator()
                    while (iterator.hasNext() && output.size < limit) {
                        output += iterator.next().toFile()
                    }
                }
            }
            output
        } else {
            @Suppress("DEPRECATION")
            dir.listFiles()?.asSequence()?.take(limit)?.toList().orEmpty()
        }
    }

    /**
     * Reads at most one entry; on the stream path, an error counts as having no child.
     */
    private fun hasAnyChild(dir: File): Boolean {
        if (!dir.isDirectory) return false
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O!!) {
            runCatching {
                Files.newDirectoryStream(dir.toPath()).use { stream ->
                    stream.iterator().hasNext()
                }
            }.getOrDefault(false)
        } else {
            dir.list()?.isNotEmpty() == true
        }
    }

    /**
     * Yields a File only for scheme-less strings and file URIs; any other scheme gives null, so
     * those URIs are never deleted here.
     */
    private fun uriFile(uriText: String): File? =
        runCatching {
            val parsed = Uri.parse(uriText)
            val scheme = parsed.scheme
            if (scheme == null || scheme == "file") File(parsed.path ?: uriText) else null
        }.getOrNull()

    /**
     * deleted counts removed entries; remaining says whether legacy account data is left.
     */
    private data class CleanupResult(
        val deleted: Long,
        val remaining: Boolean
    )

    // Currently a no-op hook between deletions.
    private fun yieldSafe() {}

    companion object {
        private const val PREFS = "ezledger_storage_safety"
        const val KEY_DELETED = "legacy_deleted_entries"
        const val KEY_LAST_RUN = "last_run"
        const val KEY_LAST_MIGRATED = "last_migrated"
        const val KEY_LAST_PURGED_ROWS = "last_purged_rows"
        const val KEY_LEGACY_REMAINS = "legacy_remains"
        /**
         * Per-run caps for restored rows, purged generated rows, and entries deleted from legacy
         * directories.
         */
        private const val MIGRATE_BATCH = 100
        private const val PURGE_DB_BATCH = 250
        private const val DELETE_DIR_BATCH = 300
    }
}
