/*
 * Room data-access interface for the service-tracking tables: people, objects, day records,
 * compensation rules, segments, evidence links, billing payments, payment requests and monthly
 * snapshots. Read methods return Flows that hide soft-deleted rows and re-emit when their tables
 * change. Each table has an unfenced write bound directly to Room and a same-named wrapper that
 * first passes fenceOwnsClaim to TaskWriteFence.check, so every fenced write runs a lease lookup
 * on the tasks table before touching data.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Upsert
import com.prinefen.ezledger.data.local.ServiceEvidenceChainRow
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.entity.CompensationRuleEntity
import com.prinefen.ezledger.data.local.entity.MonthlyReportSnapshotEntity
import com.prinefen.ezledger.data.local.entity.PaymentRequestEntity
import com.prinefen.ezledger.data.local.entity.PaymentRequestRecordEntity
import com.prinefen.ezledger.data.local.entity.ServiceBillingPaymentEntity
import com.prinefen.ezledger.data.local.entity.ServiceDayRecordEntity
import com.prinefen.ezledger.data.local.entity.ServiceEvidenceLinkEntity
import com.prinefen.ezledger.data.local.entity.ServiceObjectEntity
import com.prinefen.ezledger.data.local.entity.ServicePersonEntity
import com.prinefen.ezledger.data.local.entity.ServiceSegmentEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ServiceDao {
    /**
     * COLLATE NOCASE sorts names case-insensitively, so "alice" and "Bob" order as a, b rather
     * than by byte value.
     */
    @Query("SELECT * FROM service_people WHERE isDeleted = 0 ORDER BY name COLLATE NOCASE ASC")
    fun observePeople(): Flow<List<ServicePersonEntity>>

    @Query("SELECT * FROM service_objects WHERE isDeleted = 0 ORDER BY name COLLATE NOCASE ASC")
    fun observeObjects(): Flow<List<ServiceObjectEntity>>

    @Query(
        """
        SELECT * FROM service_day_records
        WHERE personId = :personId AND isDeleted = 0 AND serviceDate BETWEEN :fromDate AND :toDate
        ORDER BY serviceDate DESC, updatedAt DESC
        """,
    )
    /**
     * BETWEEN includes both bounds, so records dated exactly fromDate or toDate are returned;
     * same-day rows show the most recently updated first.
     */
    fun observeDayRecords(personId: Long, fromDate: Long, toDate: Long): Flow<List<ServiceDayRecordEntity>>

    @Query(
        """
        SELECT * FROM compensation_rules
        WHERE personId = :personId AND isDeleted = 0 ORDER BY effectiveAt ASC
        """,
    )
    /**
     * Ascending effectiveAt puts the earliest rule first, so later entries in the list are the
     * more recent ones.
     */
    fun observeCompensationRules(personId: Long): Flow<List<CompensationRuleEntity>>

    @Query("SELECT * FROM service_segments WHERE recordId = :recordId AND isDeleted = 0 ORDER BY createdAt ASC")
    fun observeSegments(recordId: Long): Flow<List<ServiceSegmentEntity>>

    @Query("SELECT * FROM service_evidence_links WHERE recordId = :recordId AND isDeleted = 0 ORDER BY createdAt ASC")
    fun observeEvidence(recordId: Long): Flow<List<ServiceEvidenceLinkEntity>>

    @Query("SELECT * FROM service_billing_payments WHERE recordId = :recordId AND isDeleted = 0 ORDER BY createdAt ASC")
    fun observeBilling(recordId: Long): Flow<List<ServiceBillingPaymentEntity>>

    @Query("SELECT * FROM payment_requests WHERE personId = :personId AND isDeleted = 0 ORDER BY scopeFrom ASC")
    fun observePaymentRequests(personId: Long): Flow<List<PaymentRequestEntity>>

    /**
     * Descending yearMonth lists the newest month first, the reverse of the payment request order
     * above.
     */
    @Query("SELECT * FROM monthly_report_snapshots WHERE personId = :personId AND isDeleted = 0 ORDER BY yearMonth DESC")
    fun observeMonthlySnapshots(personId: Long): Flow<List<MonthlyReportSnapshotEntity>>

    /**
     * 读取某媒体对应的「证据 × 业务行 × 事件 × 台账」链路行；
     * 对每条 [ServiceEvidenceLinkEntity] 一并返回对应 `ledger_records` 是否存在。
     */
    @Query(
        """
        SELECT el.*,
               CASE WHEN lr.id IS NULL THEN 0 ELSE 1 END AS ledgerExists
        FROM service_evidence_links AS el
        INNER JOIN service_day_records AS dr ON dr.id = el.recordId
        INNER JOIN live_events AS le ON le.id = dr.eventId
        LEFT JOIN ledger_records AS lr ON lr.id = le.ledgerRecordId
        WHERE el.mediaId = :mediaId AND el.isDeleted = 0
        ORDER BY el.createdAt ASC
        """,
    )
    /**
     * The INNER JOINs drop any link whose day record or live event row is missing, while the LEFT
     * JOIN keeps links whose event has no matching ledger row, including a null ledgerRecordId,
     * reporting ledgerExists as 0; only the link's own isDeleted flag is filtered.
     */
    fun observeEvidenceChain(mediaId: Long): Flow<List<ServiceEvidenceChainRow>>

    @Upsert
    suspend fun upsertObjectUnfenced(row: ServiceObjectEntity): Long

    @Upsert
    suspend fun upsertPersonUnfenced(row: ServicePersonEntity): Long

    @Upsert
    suspend fun upsertDayRecordUnfenced(row: ServiceDayRecordEntity): Long

    @Upsert
    suspend fun upsertCompensationRuleUnfenced(row: CompensationRuleEntity): Long

    @Upsert
    suspend fun upsertSegmentUnfenced(row: ServiceSegmentEntity): Long

    @Upsert
    suspend fun upsertEvidenceUnfenced(row: ServiceEvidenceLinkEntity): Long

    @Upsert
    suspend fun upsertBillingPaymentUnfenced(row: ServiceBillingPaymentEntity): Long

    /**
     * A row whose key already exists updates the stored request in place, and -1 is returned
     * instead of a row ID in that case.
     */
    @Upsert
    suspend fun upsertPaymentRequestUnfenced(row: PaymentRequestEntity): Long

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun upsertPaymentRequestRecordUnfenced(row: PaymentRequestRecordEntity)

    @Upsert
    suspend fun upsertMonthlySnapshotUnfenced(row: MonthlyReportSnapshotEntity): Long

    // Fenced writes: verify the current task still owns its claim before writing.
    suspend fun upsertObject(row: ServiceObjectEntity): Long {
        // The query is passed as a function reference so the fence can supply its own arguments,
        // and the check comes before the write, so no row is written until the claim lookup has
        // run.
        TaskWriteFence.check(::fenceOwnsClaim)
        return upsertObjectUnfenced(row)
    }

    suspend fun upsertPerson(row: ServicePersonEntity): Long {
        TaskWriteFence.check(::fenceOwnsClaim)
        return upsertPersonUnfenced(row)
    }

    suspend fun upsertDayRecord(row: ServiceDayRecordEntity): Long {
        TaskWriteFence.check(::fenceOwnsClaim)
        return upsertDayRecordUnfenced(row)
    }

    suspend fun upsertCompensationRule(row: CompensationRuleEntity): Long {
        TaskWriteFence.check(::fenceOwnsClaim)
        return upsertCompensationRuleUnfenced(row)
    }

    suspend fun upsertSegment(row: ServiceSegmentEntity): Long {
        TaskWriteFence.check(::fenceOwnsClaim)
        return upsertSegmentUnfenced(row)
    }

    suspend fun upsertEvidence(row: ServiceEvidenceLinkEntity): Long {
        TaskWriteFence.check(::fenceOwnsClaim)
        return upsertEvidenceUnfenced(row)
    }

    suspend fun upsertBillingPayment(row: ServiceBillingPaymentEntity): Long {
        TaskWriteFence.check(::fenceOwnsClaim)
        return upsertBillingPaymentUnfenced(row)
    }

    suspend fun upsertPaymentRequest(row: PaymentRequestEntity): Long {
        TaskWriteFence.check(::fenceOwnsClaim)
        return upsertPaymentRequestUnfenced(row)
    }

    suspend fun upsertPaymentRequestRecord(row: PaymentRequestRecordEntity) {
        TaskWriteFence.check(::fenceOwnsClaim)
        // This wrapper returns nothing because the underlying ignore-on-conflict insert returns
        // nothing.
        upsertPaymentRequestRecordUnfenced(row)
    }

    suspend fun upsertMonthlySnapshot(row: MonthlyReportSnapshotEntity): Long {
        TaskWriteFence.check(::fenceOwnsClaim)
        return upsertMonthlySnapshotUnfenced(row)
    }

    @Query(
        """
        SELECT EXISTS(
            SELECT 1 FROM tasks
            WHERE queue = :queue AND id = :taskId
              AND status = 'RUNNING' AND leaseToken = :token AND leaseExpiresAt > :now
        )
        """,
    )
    /**
     * EXISTS yields 1 only when one row matches every condition: same queue and id, status
     * RUNNING, identical leaseToken and a lease still in the future. The comparison is strict, so
     * with leaseExpiresAt = 1000 and now = 1000 the result is false.
     */
    suspend fun fenceOwnsClaim(queue: String, taskId: Long, token: String, now: Long): Boolean
}
