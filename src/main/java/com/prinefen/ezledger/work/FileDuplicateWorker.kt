/*
 * Finds media files with identical content, a few items per run. For each pending item it stores a
 * quick hash. Only when another entry of the same kind shares that quick hash does it compute full
 * content hashes for the group. Entries whose content hashes match are then grouped under one kept
 * entry, the other members are detached, and the kept entry's derived attributes are resynced. The
 * worker re-enqueues itself while pending items remain.
 */
package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.data.local.entity.FileDuplicateEntity
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import com.prinefen.ezledger.diagnostics.WorkerRunRecorder
import com.prinefen.ezledger.domain.ai.FileContentHashEngine
import kotlinx.coroutines.delay
import kotlinx.coroutines.yield
import java.util.Locale

class FileDuplicateWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    /**
     * The worker body runs inside WorkerRunRecorder.run, which is given the class name, work id
     * and attempt count.
     */
    override suspend fun doWork(): Result = WorkerRunRecorder.run(
        applicationContext,
        javaClass.simpleName,
        id.toString(),
        runAttemptCount
    ) { runWorkerBody() }

    private suspend fun runWorkerBody(): Result {
        val app = applicationContext as EzLedgerApplication
        val repository = app.container.repository
        repository.awaitStartupPolicyForWorker()
        val database = repository.database
        val dao = database.fileDuplicateDao()
        val mediaDao = database.mediaDao()
        val metadataDao = database.fileMetadataDao()
        // At most four items per run; any pending items left over are handled by the run enqueued
        // at the end.
        val batch = dao.pending(4)
        var failed = 0
        for (item in batch) {
            try {
            val startedAt = System.currentTimeMillis()
            val quick = FileContentHashEngine.quickHash(applicationContext, item)
            val base = FileDuplicateEntity(
                mediaId = item.id,
                kind = item.kind,
                sizeBytes = item.sizeBytes,
                quickHash = quick,
                duplicateState = DuplicateState.UNIQUE,
                updatedAt = startedAt
            )
            // The base record is written before the lookup, so sameQuick also returns this item. A
            // group size of 2 or more therefore means at least one other entry shares the quick
            // hash.
            dao.upsert(base)
            val quickGroup = dao.sameQuick(item.kind, quick)
            if (quickGroup.size >= 2) {
                // 为快速哈希相同但尚无内容哈希的条目补算内容哈希
                for (candidate in quickGroup) {
                    // Only entries without a content hash are hashed, so later runs do not rehash
                    // them. Entries whose media row is missing keep a blank hash.
                    if (candidate.contentHash.isBlank()) {
                        val media = mediaDao.getById(candidate.mediaId)
                        if (media != null) {
                            val contentHash = FileContentHashEngine.contentHash(applicationContext, media)
                            val now = System.currentTimeMillis()
                            val updated = candidate.copy(contentHash = contentHash, updatedAt = now)
                            dao.upsert(updated)
                            // The content hash is also copied into the metadata's sha256 field,
                            // but only when a metadata row exists.
                            metadataDao.get(updated.mediaId)?.let { metadata ->
                                metadataDao.upsert(metadata.copy(sha256 = contentHash, updatedAt = now))
                            }
                        }
                    }
                }
                // The group is re-queried to read back the hash just stored. If this item's own
                // media row was missing, its hash stays blank, current is null and no grouping
                // happens.
                val current = dao.sameQuick(item.kind, quick)
                    .firstOrNull { it.mediaId == item.id && !it.contentHash.isBlank() }
                if (current != null) {
                    val sameContent = dao.sameContent(item.kind, quick, current.contentHash)
                    if (sameContent.size >= 2) {
                        // 保留项优先取 KEEP，其次 PREFERRED，否则取最小的 mediaId
                        val keepId = (sameContent.firstOrNull { it.duplicateState == DuplicateState.KEEP }
                            ?: sameContent.firstOrNull { it.duplicateState == DuplicateState.PREFERRED })?.mediaId
                            ?: sameContent.minOf { it.mediaId }
                        // An existing non-blank group key is reused so the group keeps one key.
                        // Otherwise the key is "file-", the lowercased kind name, "-" and the
                        // first 24 hash characters.
                        val groupKey = sameContent.firstNotNullOfOrNull { entry ->
                            entry.duplicateGroupKey.takeUnless { it.isBlank() }
                        } ?: "file-${item.kind.name.lowercase(Locale.ROOT)}-${current.contentHash.take(24)}"
                        dao.groupExactContent(
                            item.kind,
                            quick,
                            current.contentHash,
                            groupKey,
                            keepId,
                            System.currentTimeMillis()
                        )
                        // Example: members 5, 9 and 12 with no KEEP or PREFERRED entry give keepId
                        // 5, so ids 9 and 12 are passed here.
                        repository.detachHiddenMedia(sameContent.filter { it.mediaId != keepId }.map { it.mediaId })
                        repository.syncDerivedDuplicateMaterialAttributes(keepId)
                    }
                }
            }
        } catch (throwable: Throwable) {
            // A failure only affects this item; the loop continues with the next one, and the
            // exception class name is recorded.
            failed += 1
            RuntimeMetrics.record(applicationContext, "file_duplicate", "FAILED", lastValue = throwable.javaClass.simpleName)
            // 失败时写入占位记录
            dao.upsert(
                FileDuplicateEntity(
                    mediaId = item.id,
                    kind = item.kind,
                    sizeBytes = item.sizeBytes,
                    quickHash = "unavailable",
                    duplicateState = DuplicateState.UNIQUE,
                    updatedAt = System.currentTimeMillis()
                )
            )
        }
            // Yielding and pausing 80 ms between items spaces out the hashing work, and both calls
            // let cancellation take effect.
            yield()
            delay(80L)
        }
        // PROCESSED counts the whole batch, including items that failed.
        RuntimeMetrics.record(applicationContext, "file_duplicate", "PROCESSED", batch.size.toLong())
        RuntimeMetrics.record(applicationContext, "file_duplicate", "FAILED", failed.toLong())
        if (dao.pendingCount() > 0) {
            WorkScheduler.enqueueFileDuplicateCheck(applicationContext)
        }
        return Result.success()
    }
}
