package com.prinefen.ezledger.data.local.dao

import androidx.room.RoomDatabase
import androidx.room.util.performInTransactionSuspending
import com.prinefen.ezledger.data.local.entity.EventRecordEntity
import com.prinefen.ezledger.data.local.entity.MediaLinkContextEntity
import com.prinefen.ezledger.data.local.entity.ReceiptLinkContextEntity

// Each of these methods runs the default implementation from JournalDao inside a database transaction.
public class JournalDao_Impl(
    private val __db: RoomDatabase
) : JournalDao {

    /**
     * The default body's Int comes back unchanged. If it throws, its writes are rolled back and
     * the exception reaches the caller.
     */
    public override suspend fun updateJournalWeatherLocation(
        journalType: String,
        journalDate: Long,
        weatherLocation: String?,
        updatedAt: Long
    ): Int = performInTransactionSuspending(__db) {
        // super@JournalDao_Impl picks the default body declared in JournalDao. An unqualified call
        // would re-enter this override and recurse without end.
        super@JournalDao_Impl.updateJournalWeatherLocation(journalType, journalDate, weatherLocation, updatedAt)
    }

    public override suspend fun clearAutoScreenshotLocations(now: Long): Int =
        performInTransactionSuspending(__db) {
            super@JournalDao_Impl.clearAutoScreenshotLocations(now)
        }

    public override suspend fun upsertEvent(item: EventRecordEntity): Long =
        performInTransactionSuspending(__db) {
            super@JournalDao_Impl.upsertEvent(item)
        }

    public override suspend fun upsertReceiptContext(item: ReceiptLinkContextEntity) {
        performInTransactionSuspending(__db) {
            super@JournalDao_Impl.upsertReceiptContext(item)
        }
    }

    public override suspend fun upsertMediaContext(item: MediaLinkContextEntity) {
        performInTransactionSuspending(__db) {
            super@JournalDao_Impl.upsertMediaContext(item)
        }
    }

    public override suspend fun deleteMediaContext(mediaId: Long) {
        performInTransactionSuspending(__db) {
            super@JournalDao_Impl.deleteMediaContext(mediaId)
        }
    }

    public override suspend fun repairUnrecognizedDocumentActivities(archiveLabel: String, now: Long): Int =
        performInTransactionSuspending(__db) {
            super@JournalDao_Impl.repairUnrecognizedDocumentActivities(archiveLabel, now)
        }

    public override suspend fun deleteOrphanGeneratedEvents(): Int =
        performInTransactionSuspending(__db) {
            super@JournalDao_Impl.deleteOrphanGeneratedEvents()
        }

    /**
     * This transaction covers only receipts. Calling this and replaceMediaProjectId one after the
     * other commits two separate transactions, not one.
     */
    public override suspend fun replaceReceiptProjectId(oldId: Long, newId: Long, now: Long) {
        performInTransactionSuspending(__db) {
            super@JournalDao_Impl.replaceReceiptProjectId(oldId, newId, now)
        }
    }

    public override suspend fun replaceMediaProjectId(oldId: Long, newId: Long, now: Long) {
        performInTransactionSuspending(__db) {
            super@JournalDao_Impl.replaceMediaProjectId(oldId, newId, now)
        }
    }

}
