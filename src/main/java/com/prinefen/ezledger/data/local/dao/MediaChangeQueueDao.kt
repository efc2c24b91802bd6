/*
 * Keeps a Room-backed work queue of content URIs and hands them out under time-limited leases.
 * enqueueUris inserts new rows and refreshes rows already present, and claim moves the oldest
 * PENDING rows to RUNNING under one random token. completeClaim and markFailedOrPending then write
 * back only rows still RUNNING under that token, routed through TaskWriteFence with fenceOwnsClaim
 * as the ownership test. deleteDoneBefore prunes finished rows.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.entity.MediaChangeQueueEntity
import java.util.UUID

@Dao
abstract class MediaChangeQueueDao {
    /**
     * With IGNORE, Room returns -1 for each row skipped by a conflict, so positive entries mark
     * new rows.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    protected abstract suspend fun insertIgnoreUnfenced(items: List<MediaChangeQueueEntity>): List<Long>

    // Writes only go through once the task write fence confirms the current claim.
    protected open suspend fun insertIgnore(items: List<MediaChangeQueueEntity>): List<Long> {
        TaskWriteFence.check(::fenceOwnsClaim)
        return insertIgnoreUnfenced(items)
    }

    /**
     * MAX keeps observedAt from moving backwards. Finished rows reopen as PENDING, while a RUNNING
     * row keeps its state but gains a newer observedAt, which then makes completeClaimUnfenced
     * match nothing.
     */
    @Query(
        """
        UPDATE media_change_queue
        SET observedAt=MAX(observedAt,:observedAt),
            updatedAt=:now,
            state=CASE WHEN state IN ('DONE','FAILED') THEN 'PENDING' ELSE state END,
            lastError=NULL
        WHERE sourceUri=:sourceUri
    """
    )
    protected abstract suspend fun refreshExistingUnfenced(sourceUri: String, observedAt: Long, now: Long)

    protected open suspend fun refreshExisting(sourceUri: String, observedAt: Long, now: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        refreshExistingUnfenced(sourceUri, observedAt, now)
    }

    /**
     * Oldest discovery first, with id breaking ties between rows discovered at the same instant.
     */
    @Query(
        """
        SELECT * FROM media_change_queue
        WHERE state='PENDING'
        ORDER BY discoveredAt ASC, id ASC
        LIMIT :limit
    """
    )
    protected abstract suspend fun selectPending(limit: Int): List<MediaChangeQueueEntity>

    /**
     * Has no state guard of its own, so it relies on claim running it in the same transaction as
     * selectPending.
     */
    @Query("UPDATE media_change_queue SET state='RUNNING',leaseBy='media_change',leaseToken=:token,leaseUntil=:leaseUntil,attempts=attempts+1,updatedAt=:now WHERE id IN (:ids)")
    protected abstract suspend fun markRunning(ids: List<Long>, leaseUntil: Long, now: Long, token: String)

    /**
     * Example: a row claimed with observedAt 100 and refreshed to 150 updates 0 rows here, stays
     * RUNNING until its lease lapses, then releaseStale returns it to PENDING so the newer change
     * runs again.
     */
    @Query("UPDATE media_change_queue SET state='DONE',leaseBy=NULL,leaseToken=NULL,leaseUntil=0,completedAt=:now,lastError=NULL,nextRunAt=0,updatedAt=:now WHERE id=:id AND state='RUNNING' AND leaseToken=:token AND observedAt=:claimedObservedAt")
    protected abstract suspend fun completeClaimUnfenced(id: Long, claimedObservedAt: Long, now: Long, token: String): Int

    /**
     * FAILED rows get nextRunAt 0, while rows returned to PENDING get the current time.
     */
    @Query("UPDATE media_change_queue SET state=:state,leaseBy=NULL,leaseToken=NULL,leaseUntil=0,lastError=:error,nextRunAt=CASE WHEN :state='FAILED' THEN 0 ELSE :now END,updatedAt=:now WHERE id IN (:ids) AND state='RUNNING' AND leaseToken=:token")
    protected abstract suspend fun markFailedOrPendingUnfenced(ids: List<Long>, state: String, error: String, now: Long, token: String): Int

    @Query("UPDATE media_change_queue SET state='PENDING',leaseBy=NULL,leaseToken=NULL,leaseUntil=0,updatedAt=:now WHERE id=:id AND state='RUNNING' AND leaseToken=:token")
    abstract suspend fun releaseOwned(id: Long, token: String, now: Long): Int

    /**
     * Recovers rows whose lease has expired, for example when a worker stopped before writing
     * back.
     */
    @Query("UPDATE media_change_queue SET state='PENDING',leaseBy=NULL,leaseToken=NULL,leaseUntil=0,updatedAt=:now WHERE state='RUNNING' AND leaseUntil<:now")
    protected abstract suspend fun releaseStale(now: Long)

    @Query("SELECT COUNT(*) FROM media_change_queue WHERE state IN ('PENDING','RUNNING')")
    abstract suspend fun activeCount(): Int

    @Query("SELECT COUNT(*) FROM media_change_queue WHERE state='PENDING'")
    abstract suspend fun readyCount(): Int

    /**
     * Rows without completedAt, such as FAILED ones, are aged by observedAt instead.
     */
    @Query("DELETE FROM media_change_queue WHERE state IN ('DONE','FAILED') AND COALESCE(completedAt,observedAt)<:cutoff")
    protected abstract suspend fun deleteDoneBeforeUnfenced(cutoff: Long): Int

    /**
     * True only while the row is RUNNING under this queue and token and its lease has not yet
     * expired.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM media_change_queue WHERE id=:taskId AND state='RUNNING' AND leaseBy=:queue AND leaseToken=:token AND leaseUntil>:now)")
    abstract suspend fun fenceOwnsClaim(queue: String, taskId: Long, token: String, now: Long): Boolean

    open suspend fun enqueueUris(uris: Collection<String>, observedAt: Long = System.currentTimeMillis()): Int {
        val clean = uris.asSequence().map(String::trim).filter { it.startsWith("content://") }
            .distinct().take(256).toList(); if (clean.isEmpty()) return 0
        val now = System.currentTimeMillis()
        val inserted = insertIgnore(clean.map { MediaChangeQueueEntity(sourceUri = it, observedAt = observedAt, updatedAt = now) })
        // Every URI is refreshed, including those just inserted. The result counts only newly
        // inserted rows.
        clean.forEach { refreshExisting(it, observedAt, now) }; return inserted.count { it > 0 }
    }

    /**
     * One transaction covers stale release, selection and marking, so two callers cannot lease the
     * same rows. Limit is clamped, so 0 becomes 1 and 500 becomes 64.
     */
    @Transaction
    open suspend fun claim(limit: Int = 64, leaseMs: Long = 120_000L): List<MediaChangeQueueEntity> {
        val now = System.currentTimeMillis(); releaseStale(now)
        val rows = selectPending(limit.coerceIn(1, 64))
        val token = UUID.randomUUID().toString()
        if (rows.isNotEmpty()) markRunning(rows.map { it.id }, now + leaseMs, now, token)
        // The returned copies keep their pre-claim attempts and updatedAt values.
        return rows.map { it.copy(state = "RUNNING", leaseUntil = now + leaseMs, leaseToken = token) }
    }

    open suspend fun completeClaim(id: Long, claimedObservedAt: Long, now: Long = System.currentTimeMillis()) {
        TaskWriteFence.check(::fenceOwnsClaim)
        // The fence supplies the lease token the row must still hold.
        TaskWriteFence.defer(id, "media_change") { token ->
            completeClaimUnfenced(id, claimedObservedAt, now, token)
        }
    }

    open suspend fun markFailedOrPending(ids: List<Long>, state: String, error: String, now: Long = System.currentTimeMillis()) {
        TaskWriteFence.check(::fenceOwnsClaim)
        // The update receives ownedIds from the fence rather than the ids passed in.
        TaskWriteFence.deferMany(ids, "media_change") { ownedIds, token ->
            markFailedOrPendingUnfenced(ownedIds, state, error, now, token)
        }
    }

    open suspend fun deleteDoneBefore(cutoff: Long): Int {
        // Removes DONE and FAILED rows whose completion time, or observation time when none is
        // set, is before cutoff.
        TaskWriteFence.check(::fenceOwnsClaim)
        return deleteDoneBeforeUnfenced(cutoff)
    }
}
