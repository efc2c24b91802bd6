/*
 * Declares a Room JournalDao over journal_records, event_records, media_records, receipt_records
 * and the link-context tables, alongside a DAO for household bill members, their source rules and
 * private book entries. Each fenced journal write passes fenceOwnsClaim, a live-claim lookup in
 * task_claims, to TaskWriteFence.check as a function reference. Several upserts read the stored
 * row first and keep a USER-sourced row instead of letting an automatic write replace it. The
 * receipt-context upsert also nulls links to rows that are absent or have deletedAt set. Two small
 * data classes give Room result shapes.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import androidx.room.Embedded
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Relation
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.entity.BillHouseholdMemberEntity
import com.prinefen.ezledger.data.local.entity.BillMemberSourceRuleEntity
import com.prinefen.ezledger.data.local.entity.DirectoryMetadataEntity
import com.prinefen.ezledger.data.local.entity.EventRecordEntity
import com.prinefen.ezledger.data.local.entity.JournalRecordEntity
import com.prinefen.ezledger.data.local.entity.MediaLinkContextEntity
import com.prinefen.ezledger.data.local.entity.PrivateBookEntryEntity
import com.prinefen.ezledger.data.local.entity.ReceiptLinkContextEntity
import kotlinx.coroutines.flow.Flow

// Fenced writes pass TaskWriteFence.check first and then run the matching *Unfenced query.
@Dao
interface JournalDao {
    /**
     * Only the task key, task id, owner token and an unexpired lease are compared; no task state
     * is checked. A lease ending exactly at now counts as expired.
     */
    @Query(
        "SELECT EXISTS(SELECT 1 FROM task_claims WHERE taskKey = :taskKey AND taskId = :taskId " +
            "AND ownerToken = :ownerToken AND leaseUntil > :now)"
    )
    suspend fun fenceOwnsClaim(taskKey: String, taskId: Long, ownerToken: String, now: Long): Boolean

    /**
     * The four columns are listed explicitly, so the entity is filled from key, value, note and
     * updatedAt only. Returns null for an unknown key.
     */
    @Query("SELECT `key`, value, note, updatedAt FROM directory_metadata WHERE `key` = :key LIMIT 1")
    suspend fun getDirectoryMetadata(key: String): DirectoryMetadataEntity?

    @Query("SELECT `key`, value, note, updatedAt FROM directory_metadata")
    fun observeDirectoryMetadata(): Flow<List<DirectoryMetadataEntity>>

    /**
     * The fence check runs before the insert, and the REPLACE then rewrites any row with the same
     * key.
     */
    suspend fun upsertDirectoryMetadata(item: DirectoryMetadataEntity) {
        TaskWriteFence.check(::fenceOwnsClaim)
        upsertDirectoryMetadataUnfenced(item)
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertDirectoryMetadataUnfenced(item: DirectoryMetadataEntity)

    /**
     * Returns null for an unknown id. deletedAt is not consulted here, unlike the existence checks
     * below.
     */
    @Query("SELECT * FROM journal_records WHERE id = :id LIMIT 1")
    suspend fun getJournalById(id: Long): JournalRecordEntity?

    @Query("SELECT * FROM journal_records WHERE journalType = :journalType AND journalDate = :journalDate LIMIT 1")
    suspend fun getJournalForDate(
        journalType: String,
        journalDate: Long
    ): JournalRecordEntity?

    @Query(
        "SELECT * FROM journal_records WHERE journalDate BETWEEN :startDate AND :endDate " +
            "AND journalType = :journalType ORDER BY journalDate DESC, id DESC"
    )
    /**
     * BETWEEN includes both endpoints. Rows come newest journalDate first, with id breaking ties.
     */
    fun observeJournals(
        journalType: String,
        startDate: Long,
        endDate: Long
    ): Flow<List<JournalRecordEntity>>

    /**
     * The returned Long is the row id from the REPLACE insert.
     */
    suspend fun upsertJournal(item: JournalRecordEntity): Long {
        TaskWriteFence.check(::fenceOwnsClaim)
        return upsertJournalUnfenced(item)
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertJournalUnfenced(item: JournalRecordEntity): Long

    /**
     * The strings are nullable: passing null writes NULL into that column rather than leaving it
     * unchanged.
     */
    suspend fun updateJournalDetails(
        journalType: String,
        journalDate: Long,
        title: String?,
        participants: String?,
        weatherLocation: String?,
        updatedAt: Long
    ) {
        TaskWriteFence.check(::fenceOwnsClaim)
        updateJournalDetailsUnfenced(journalType, journalDate, title, participants, weatherLocation, updatedAt)
    }

    @Query(
        "UPDATE journal_records SET title = :title, participants = :participants, " +
            "weatherLocation = :weatherLocation, updatedAt = :updatedAt " +
            "WHERE journalType = :journalType AND journalDate = :journalDate"
    )
    suspend fun updateJournalDetailsUnfenced(
        journalType: String,
        journalDate: Long,
        title: String?,
        participants: String?,
        weatherLocation: String?,
        updatedAt: Long
    )

    /**
     * Fences, then fills the location only where none is stored; the count shows whether a row
     * changed.
     */
    suspend fun updateJournalWeatherLocationIfBlank(
        journalType: String,
        journalDate: Long,
        weatherLocation: String,
        updatedAt: Long
    ): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        return updateJournalWeatherLocationIfBlankUnfenced(journalType, journalDate, weatherLocation, updatedAt)
    }

    /**
     * TRIM treats a whitespace-only value as blank, so '  ' is replaced as well as NULL and ''.
     */
    @Query(
        "UPDATE journal_records SET weatherLocation = :weatherLocation, updatedAt = :updatedAt " +
            "WHERE journalType = :journalType AND journalDate = :journalDate " +
            "AND (weatherLocation IS NULL OR TRIM(weatherLocation) = '')"
    )
    suspend fun updateJournalWeatherLocationIfBlankUnfenced(
        journalType: String,
        journalDate: Long,
        weatherLocation: String,
        updatedAt: Long
    ): Int

    /**
     * Writes unconditionally: passing null clears the location, and the count includes rows whose
     * value did not change.
     */
    suspend fun updateJournalWeatherLocation(
        journalType: String,
        journalDate: Long,
        weatherLocation: String?,
        updatedAt: Long
    ): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        return updateJournalWeatherLocationUnfenced(journalType, journalDate, weatherLocation, updatedAt)
    }

    @Query(
        "UPDATE journal_records SET weatherLocation = :weatherLocation, updatedAt = :updatedAt " +
            "WHERE journalType = :journalType AND journalDate = :journalDate"
    )
    suspend fun updateJournalWeatherLocationUnfenced(
        journalType: String,
        journalDate: Long,
        weatherLocation: String?,
        updatedAt: Long
    ): Int

    /**
     * These six deletes have no fenced wrapper, and each touches only its own table.
     */
    @Query("DELETE FROM journal_records WHERE id = :id")
    suspend fun deleteJournalById(id: Long)

    @Query("DELETE FROM receipt_records WHERE journalId = :journalId")
    suspend fun deleteReceiptsByJournalId(journalId: Long)

    @Query("DELETE FROM receipt_link_context WHERE journalId = :journalId")
    suspend fun deleteReceiptContextsByJournalId(journalId: Long)

    @Query("DELETE FROM media_records WHERE journalId = :journalId")
    suspend fun deleteMediaByJournalId(journalId: Long)

    @Query("DELETE FROM media_link_context WHERE journalId = :journalId")
    suspend fun deleteMediaContextsByJournalId(journalId: Long)

    @Query("DELETE FROM event_records WHERE journalId = :journalId")
    suspend fun deleteEventsByJournalId(journalId: Long)

    /**
     * Fences, then returns how many media rows the rewrite below touched.
     */
    suspend fun clearAutoScreenshotLocations(now: Long): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        return clearAutoScreenshotLocationsUnfenced(now)
    }

    /**
     * Matches non-deleted AUTO_SCREENSHOT rows whose note is NULL, is exactly the marker text, is
     * the marker followed by ';' and more, or starts with 'event=' without the 'Deleted screenshot
     * event=' prefix. Coordinates and accuracy become NULL and the note becomes exactly the
     * marker, so a marker note with a ';x' suffix loses the suffix. Rows already cleared match
     * again on later runs and are counted again.
     */
    @Query(
        "UPDATE media_records SET entrySource = 'AUTO_SCREENSHOT', " +
            "latitude = NULL, longitude = NULL, locationAccuracyMeters = NULL, " +
            "note = 'Deleted capture location location=----,----', updatedAt = :now " +
            "WHERE entrySource = 'AUTO_SCREENSHOT' AND deletedAt IS NULL " +
            "AND (note IS NULL OR note = 'Deleted capture location location=----,----' OR note LIKE 'Deleted capture location location=----,----;%' OR (note LIKE 'event=%' AND note NOT LIKE 'Deleted screenshot event=%'))"
    )
    suspend fun clearAutoScreenshotLocationsUnfenced(now: Long): Int

    /**
     * Newest eventDate first; sourceType and then id break ties in ascending order.
     */
    @Query(
        "SELECT * FROM event_records WHERE mediaId = :mediaId " +
            "ORDER BY eventDate DESC, sourceType ASC, id ASC"
    )
    suspend fun getEventsByMediaId(mediaId: Long): List<EventRecordEntity>

    @Query("SELECT * FROM event_records WHERE eventUid = :eventUid LIMIT 1")
    suspend fun getEventByUid(eventUid: String): EventRecordEntity?

    suspend fun upsertEvent(item: EventRecordEntity): Long {
        TaskWriteFence.check(::fenceOwnsClaim)
        val latest = getEventByUid(item.eventUid)
        // A row set by the user is not overwritten by a non-user source.
        if (latest?.source == "USER" && item.source != "USER") {
            // Example: a stored row with id 42 and source USER, met by an incoming item with any
            // other source, returns 42 and writes nothing.
            return latest.id
        }
        // Otherwise the REPLACE insert overwrites the row that clashes on its key and returns the
        // new row id.
        return upsertEventUnfenced(item)
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertEventUnfenced(item: EventRecordEntity): Long

    suspend fun upsertReceiptContext(item: ReceiptLinkContextEntity) {
        TaskWriteFence.check(::fenceOwnsClaim)
        // A context for a receipt that does not exist or has deletedAt set is dropped silently.
        if (!receiptExistsForContext(item.receiptId)) {
            return
        }
        // Drop links that point to rows which no longer exist.
        val projectId = item.projectId?.takeIf { customOptionExistsForContext(it) }
        // Project and customer ids are both checked against customer_options. An id whose row is
        // absent or has deletedAt set becomes null; for example, customerId 12 with row 12 marked
        // deleted is stored as null.
        val customerId = item.customerId?.takeIf { customOptionExistsForContext(it) }
        val eventId = item.eventId?.takeIf { eventExistsForContext(it) }
        val journalId = item.journalId?.takeIf { journalExistsForContext(it) }
        // The copy with cleaned links is what gets written, while the USER check below compares
        // the incoming item's source.
        val safeItem = item.copy(
            projectId = projectId,
            customerId = customerId,
            eventId = eventId,
            journalId = journalId
        )
        // Example: with a stored source of USER and any other incoming source, the method returns
        // without writing, even when the incoming links differ.
        val latest = getReceiptContext(item.receiptId)
        // A context set by the user is not overwritten by a non-user source.
        if (latest?.source == "USER" && item.source != "USER") {
            return
        }
        upsertReceiptContextUnfenced(safeItem)
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertReceiptContextUnfenced(item: ReceiptLinkContextEntity)

    suspend fun upsertMediaContext(item: MediaLinkContextEntity) {
        TaskWriteFence.check(::fenceOwnsClaim)
        // Same USER guard as upsertEvent. Media contexts are written as given, with no link
        // validation.
        val latest = getMediaContext(item.mediaId)
        // A context set by the user is not overwritten by a non-user source.
        if (latest?.source == "USER" && item.source != "USER") {
            return
        }
        upsertMediaContextUnfenced(item)
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMediaContextUnfenced(item: MediaLinkContextEntity)

    @Query("SELECT * FROM receipt_link_context WHERE receiptId = :receiptId LIMIT 1")
    suspend fun getReceiptContext(receiptId: Long): ReceiptLinkContextEntity?

    @Query("SELECT EXISTS(SELECT 1 FROM receipt_records WHERE id = :receiptId AND deletedAt IS NULL)")
    suspend fun receiptExistsForContext(receiptId: Long): Boolean

    /**
     * Serves both project and customer ids, and treats a row with deletedAt set as absent.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM customer_options WHERE id = :id AND deletedAt IS NULL)")
    suspend fun customOptionExistsForContext(id: Long): Boolean

    /**
     * Rows with deletedAt set count as absent here and in the journal check below.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM event_records WHERE id = :id AND deletedAt IS NULL)")
    suspend fun eventExistsForContext(id: Long): Boolean

    @Query("SELECT EXISTS(SELECT 1 FROM journal_records WHERE id = :id AND deletedAt IS NULL)")
    suspend fun journalExistsForContext(id: Long): Boolean

    @Query("SELECT * FROM media_link_context WHERE mediaId = :mediaId LIMIT 1")
    suspend fun getMediaContext(mediaId: Long): MediaLinkContextEntity?

    suspend fun deleteMediaContext(mediaId: Long) {
        // Fenced delete with no USER guard, so a user-set context is removed too.
        TaskWriteFence.check(::fenceOwnsClaim)
        deleteMediaContextUnfenced(mediaId)
    }

    @Query("DELETE FROM media_link_context WHERE mediaId = :mediaId")
    suspend fun deleteMediaContextUnfenced(mediaId: Long)

    /**
     * The defaults apply when the caller passes neither a label nor a time; now is the current
     * wall-clock time in milliseconds.
     */
    suspend fun repairUnrecognizedDocumentActivities(
        archiveLabel: String = "????",
        now: Long = System.currentTimeMillis()
    ): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        return repairUnrecognizedDocumentActivitiesUnfenced(archiveLabel, now)
    }

    /**
     * Retags media rows with no journal and entrySource DOCUMENT to the label, marks them
     * LATEST_ASSET and resets deletedFromSource. Once retagged they no longer match, unless the
     * label is itself 'DOCUMENT'.
     */
    @Query(
        "UPDATE media_records SET entrySource = :archiveLabel, " +
            "lifecycleState = 'LATEST_ASSET', deletedFromSource = 0, updatedAt = :now " +
            "WHERE journalId IS NULL AND entrySource = 'DOCUMENT'"
    )
    suspend fun repairUnrecognizedDocumentActivitiesUnfenced(
        archiveLabel: String,
        now: Long
    ): Int

    /**
     * Fences, then returns the number of events removed.
     */
    suspend fun deleteOrphanGeneratedEvents(): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        return deleteOrphanGeneratedEventsUnfenced()
    }

    /**
     * Deletes only events with neither a media nor a receipt link and one of the three listed
     * source types; all other events stay.
     */
    @Query(
        "DELETE FROM event_records WHERE mediaId IS NULL AND receiptId IS NULL " +
            "AND sourceType IN ('DOCUMENT_BOARD', 'RECEIPT_CAPTURE', 'RECEIPT_BOARD')"
    )
    suspend fun deleteOrphanGeneratedEventsUnfenced(): Int

    /**
     * The four replace methods fence first and then move every receipt or media row from oldId to
     * newId. They match on the project or customer column, not the row id.
     */
    suspend fun replaceReceiptProjectId(oldId: Long, newId: Long, now: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        replaceReceiptProjectIdUnfenced(oldId, newId, now)
    }

    @Query("UPDATE receipt_records SET projectId = :newId, updatedAt = :now WHERE projectId = :oldId")
    suspend fun replaceReceiptProjectIdUnfenced(oldId: Long, newId: Long, now: Long)

    suspend fun replaceMediaProjectId(oldId: Long, newId: Long, now: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        replaceMediaProjectIdUnfenced(oldId, newId, now)
    }

    @Query("UPDATE media_records SET projectId = :newId, updatedAt = :now WHERE projectId = :oldId")
    suspend fun replaceMediaProjectIdUnfenced(oldId: Long, newId: Long, now: Long)

    suspend fun replaceReceiptCustomerId(oldId: Long, newId: Long, now: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        replaceReceiptCustomerIdUnfenced(oldId, newId, now)
    }

    @Query("UPDATE receipt_records SET customerId = :newId, updatedAt = :now WHERE customerId = :oldId")
    suspend fun replaceReceiptCustomerIdUnfenced(oldId: Long, newId: Long, now: Long)

    suspend fun replaceMediaCustomerId(oldId: Long, newId: Long, now: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        replaceMediaCustomerIdUnfenced(oldId, newId, now)
    }

    @Query("UPDATE media_records SET customerId = :newId, updatedAt = :now WHERE customerId = :oldId")
    suspend fun replaceMediaCustomerIdUnfenced(oldId: Long, newId: Long, now: Long)

    /**
     * The four clear methods fence first. Their queries match the row's own id, so each call
     * clears the project or customer of a single receipt or media row.
     */
    suspend fun clearReceiptProjectId(id: Long, now: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        clearReceiptProjectIdUnfenced(id, now)
    }

    @Query("UPDATE receipt_records SET projectId = NULL, updatedAt = :now WHERE id = :id")
    suspend fun clearReceiptProjectIdUnfenced(id: Long, now: Long)

    suspend fun clearMediaProjectId(id: Long, now: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        clearMediaProjectIdUnfenced(id, now)
    }

    @Query("UPDATE media_records SET projectId = NULL, updatedAt = :now WHERE id = :id")
    suspend fun clearMediaProjectIdUnfenced(id: Long, now: Long)

    suspend fun clearReceiptCustomerId(id: Long, now: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        clearReceiptCustomerIdUnfenced(id, now)
    }

    @Query("UPDATE receipt_records SET customerId = NULL, updatedAt = :now WHERE id = :id")
    suspend fun clearReceiptCustomerIdUnfenced(id: Long, now: Long)

    suspend fun clearMediaCustomerId(id: Long, now: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        clearMediaCustomerIdUnfenced(id, now)
    }

    @Query("UPDATE media_records SET customerId = NULL, updatedAt = :now WHERE id = :id")
    suspend fun clearMediaCustomerIdUnfenced(id: Long, now: Long)

    /**
     * Fences, then returns how many of the media's events were rewritten.
     */
    suspend fun sanitizeScreenshotEvents(mediaId: Long, now: Long): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        return sanitizeScreenshotEventsUnfenced(mediaId, now)
    }

    /**
     * Rewrites rather than deletes: the media's live events move to DOCUMENT_BOARD, lose content
     * and rawContent, and get a title such as 'Deleted screenshot event=42' for id 42. They keep
     * their mediaId, so deleteOrphanGeneratedEventsUnfenced, which needs mediaId NULL, does not
     * remove them.
     */
    @Query(
        "UPDATE event_records SET deletedAt = NULL, " +
            "sourceModule = 'DOCUMENT_BOARD', sourceType = 'DOCUMENT_BOARD', " +
            "title = 'Deleted screenshot event=' || id, content = '', rawContent = NULL, updatedAt = :now " +
            "WHERE mediaId = :mediaId AND deletedAt IS NULL"
    )
    suspend fun sanitizeScreenshotEventsUnfenced(mediaId: Long, now: Long): Int
}

/**
 * Plain Room DAO with no fence checks: every write goes straight to the database.
 */
@Dao
interface BillHouseholdDao {
    /**
     * Sorted by sortOrder, with id breaking ties.
     */
    @Query("SELECT * FROM bill_household_members ORDER BY sortOrder ASC, id ASC")
    fun observeMembers(): Flow<List<BillHouseholdMemberEntity>>

    /**
     * REPLACE overwrites a member that clashes on its key and returns the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMember(member: BillHouseholdMemberEntity): Long

    /**
     * Changes name, order and note only; every other column keeps its value.
     */
    @Query(
        "UPDATE bill_household_members SET memberName = :memberName, sortOrder = :sortOrder, note = :note, updatedAt = :updatedAt WHERE id = :id"
    )
    suspend fun updateMemberBasic(
        id: Long,
        memberName: String,
        sortOrder: Int,
        note: String?,
        updatedAt: Long
    )

    /**
     * Deletes the member row only; this statement leaves its rules in bill_member_source_rules
     * untouched.
     */
    @Query("DELETE FROM bill_household_members WHERE id = :id")
    suspend fun deleteMember(id: Long)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMemberRule(rule: BillMemberSourceRuleEntity): Long

    /**
     * Lower priority values come first, with id breaking ties.
     */
    @Query("SELECT * FROM bill_member_source_rules WHERE memberId = :memberId ORDER BY priority ASC, id ASC")
    fun observeRulesForMember(memberId: Long): Flow<List<BillMemberSourceRuleEntity>>

    @Query("SELECT * FROM bill_member_source_rules ORDER BY priority ASC, id ASC")
    suspend fun getAllRules(): List<BillMemberSourceRuleEntity>

    /**
     * Toggles a rule without deleting it; Room stores the Boolean as an integer 0 or 1.
     */
    @Query("UPDATE bill_member_source_rules SET isActive = :isActive, updatedAt = :updatedAt WHERE id = :id")
    suspend fun setRuleActive(id: Long, isActive: Boolean, updatedAt: Long)

    /**
     * Updates only the pattern and priority, leaving the member link and the active flag as they
     * are.
     */
    @Query("UPDATE bill_member_source_rules SET matchPattern = :matchPattern, priority = :priority, updatedAt = :updatedAt WHERE id = :id")
    suspend fun updateRuleEditable(id: Long, matchPattern: String, priority: Int, updatedAt: Long)

    @Query("DELETE FROM bill_member_source_rules WHERE id = :id")
    suspend fun deleteRule(id: Long)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertEntry(entry: PrivateBookEntryEntity): Long

    @Query("DELETE FROM private_book_entries WHERE id = :id")
    suspend fun deleteEntry(id: Long)

    /**
     * Counts only EXPENSE entries.
     */
    @Query("SELECT COUNT(*) FROM private_book_entries WHERE entry_type = 'EXPENSE'")
    suspend fun getPrivateExpenseCount(): Int

    /**
     * The range on entry_date is half-open: start is included and end excluded. Ties are broken by
     * sort_date, then sort_time_minutes, then id, all descending.
     */
    @Query(
        "SELECT * FROM private_book_entries WHERE entry_type = 'EXPENSE' " +
            "AND entry_date >= :start AND entry_date < :end ORDER BY entry_date DESC, sort_date DESC, sort_time_minutes DESC, id DESC"
    )
    suspend fun getExpensesInRange(start: Long, end: Long): List<PrivateBookEntryEntity>

    /**
     * Exact match on entry_date with no ORDER BY, so the day value must equal the stored one and
     * the row order is not fixed.
     */
    @Query(
        "SELECT * FROM private_book_entries WHERE entry_type = 'EXPENSE' AND entry_date = :entryDate "
    )
    suspend fun getExpensesForDay(entryDate: Long): List<PrivateBookEntryEntity>

    /**
     * Returns null for an unknown id.
     */
    @Query("SELECT * FROM private_book_entries WHERE id = :id LIMIT 1")
    suspend fun getPrivateEntryById(id: Long): PrivateBookEntryEntity?

    @Query("DELETE FROM private_book_entries")
    suspend fun deleteAllPrivateEntries()

    /**
     * Removes every household member row; the rules table is not included.
     */
    @Query("DELETE FROM bill_household_members")
    suspend fun deleteAllHouseholds()
}

/**
 * After reading the member row, Room runs a second query and fills rules with every
 * BillMemberSourceRuleEntity whose memberId equals the household's id.
 */
data class BillHouseholdWithRules(
    @Embedded
    val household: BillHouseholdMemberEntity,
    @Relation(parentColumn = "id", entityColumn = "memberId")
    val rules: List<BillMemberSourceRuleEntity>
)

/**
 * Plain result shape: Room maps query columns named day, scenePreset and monthlyExpense onto it.
 */
data class DailySpecialRuleHit(
    val day: Long,
    val scenePreset: String,
    val monthlyExpense: Long
)
