/*
 * Room DAO for a per-owner outbox of apply acknowledgements, keyed by receipt key. Rows are
 * enqueued behind a task write fence, then claimed in batches under a random lease token. Workers
 * finish a row with retryOwned or acknowledgeOwned, which match both the SENDING state and that
 * token. A worker whose lease expired and was reclaimed therefore updates nothing and gets 0 back.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.entity.AiApplyOutboxEntity
import java.util.UUID

/**
 * Durable idempotent apply ACK queue. Receipts are write-once: re-enqueueing an
 * existing receipt key with a different owner or payload is rejected.
 */
@Dao
abstract class AiApplyOutboxDao {
    open suspend fun enqueue(row: AiApplyOutboxEntity) {
        // The write is gated by TaskWriteFence, which receives fenceOwnsClaim as its
        // claim-ownership probe.
        TaskWriteFence.check(::fenceOwnsClaim)
        // With IGNORE, a return of -1 means the row was skipped. An identical re-enqueue (same
        // owner and payload) then falls through and returns silently, which makes retries
        // idempotent.
        if (insertRaw(row) != -1L) return
        val previous = get(row.receiptKey)
        // A missing row after a skipped insert is treated as a conflict too.
        if (previous == null || previous.ownerUserId != row.ownerUserId || previous.payload != row.payload) error("ack_payload_conflict")
    }

    @Transaction
    open suspend fun claim(owner: Long, now: Long): List<AiApplyOutboxEntity> {
        // Expired SENDING leases go back to PENDING before selection, so crashed claims are picked
        // up again.
        recover(owner, now)
        val ready = ready(owner, now)
        val token = UUID.randomUUID().toString()
        // Lease claimed rows for five minutes.
        if (ready.isNotEmpty()) markSending(ready.map { it.receiptKey }, token, now + 300_000L, now)
        // Returned copies mirror the lease just written; with now=1_000 the copies carry
        // leaseUntil 301_000.
        return ready.map { it.copy(state = "SENDING", leaseToken = token, leaseUntil = now + 300_000L) }
    }

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    protected abstract suspend fun insertRaw(row: AiApplyOutboxEntity): Long

    @Query("SELECT * FROM ai_apply_outbox WHERE receiptKey=:key LIMIT 1")
    abstract suspend fun get(key: String): AiApplyOutboxEntity?

    @Query("""
        UPDATE ai_apply_outbox
        SET state='SENDING', claimToken=:token, leaseUntilMs=:until,
            attempts=attempts+1, updatedAtMs=:now
        WHERE receiptKey IN (:keys)
    """)
    protected abstract suspend fun markSending(keys: List<String>, token: String, until: Long, now: Long)

    @Query("""
        SELECT * FROM ai_apply_outbox
        WHERE ownerUserId=:owner AND (
            (state IN ('PENDING','ACKED') AND nextAttemptAtMs<=:now) OR
            (state='SENDING' AND leaseUntilMs<=:now)
        )
        ORDER BY createdAtMs ASC
    """)
    /**
     * Due PENDING and ACKED rows are returned oldest first; CONFIRMED rows are never returned.
     */
    protected abstract suspend fun ready(owner: Long, now: Long): List<AiApplyOutboxEntity>

    @Query("""
        UPDATE ai_apply_outbox
        SET state='PENDING', claimToken='', leaseUntilMs=0, updatedAtMs=:now
        WHERE ownerUserId=:owner AND state='SENDING' AND leaseUntilMs<=:now
    """)
    protected abstract suspend fun recover(owner: Long, now: Long)

    @Query("""
        UPDATE ai_apply_outbox
        SET state=:state, nextAttemptAtMs=:next, httpCode=:http,
            lastError=:error, claimToken='', leaseUntilMs=0, updatedAtMs=:now
        WHERE receiptKey=:key AND state='SENDING' AND claimToken=:token
    """)
    /**
     * Returns the number of rows changed; 0 means the caller no longer holds the lease.
     */
    abstract suspend fun retryOwned(key: String, token: String, state: String, next: Long, http: Int, error: String, now: Long): Int

    @Query("""
        UPDATE ai_apply_outbox
        SET state='CONFIRMED', nextAttemptAtMs=0, httpCode=0, lastError='',
            claimToken='', leaseUntilMs=0
        WHERE receiptKey=:key AND state='SENDING' AND claimToken=:token
    """)
    abstract suspend fun acknowledgeOwned(key: String, token: String): Int

    @Query("SELECT COUNT(*) FROM ai_apply_outbox WHERE ownerUserId=:owner AND state!='CONFIRMED'")
    abstract suspend fun countForOwner(owner: Long): Int

    @Query("SELECT state AS name, COUNT(*) AS count FROM ai_apply_outbox GROUP BY state")
    abstract suspend fun stateCounts(): List<NameCount>

    /**
     * True only while the claim_queue task is LEASED under this token and its lease ends strictly
     * after now.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM claim_queue WHERE name=:queue AND id=:taskId AND state='LEASED' AND claimToken=:token AND leaseUntilMs>:now)")
    abstract suspend fun fenceOwnsClaim(queue: String, taskId: Long, token: String, now: Long): Boolean
}
